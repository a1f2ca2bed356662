/*
 * Gives the URL of each file in a data set. Every URL except the manifest comes from LoadRequest.
 * The shown loaders call the same LoadRequest methods with null solution and language.
 */
package com.quadarix.mapssdk;

/** Urls of the files of a data set; the data urls are those the loaders use, so a synced data set serves them from the cache. */
final class ContentUrls {
    private ContentUrls() {
    }

    static String resourceCollectionUrl(String solutionId) {
        // The manifest URL is the only one assembled here: the solution ID plus a fixed v
        // parameter.
        return "https://api.quadarix.com/sync/manifest?solutionId=" + solutionId + "&v=5";
    }

    static String solutionUrl(String solutionId) {
        return LoadRequest.syncSolutionsUrl(solutionId);
    }

    static String solutionDataUrl(String solutionId, String lang) {
        // Only solutionId reaches LoadRequest; the language takes no part in this URL.
        return LoadRequest.syncDatasetUrl(solutionId);
    }

    static String venuesUrl(String solutionId, String lang) {
        // solutionId and lang are passed in the same order to LoadRequest, as in the sibling
        // methods below.
        return LoadRequest.syncVenuesUrl(solutionId, lang);
    }

    static String buildingsUrl(String solutionId, String lang) {
        return LoadRequest.syncBuildingsUrl(solutionId, lang);
    }

    static String locationsUrl(String solutionId, String lang) {
        return LoadRequest.syncLocationsUrl(solutionId, lang);
    }

    static String categoriesUrl(String solutionId, String lang) {
        return LoadRequest.syncCategoriesUrl(solutionId, lang);
    }

    static String appConfigUrl(String solutionId, String lang) {
        return LoadRequest.syncAppConfigUrl(solutionId, lang);
    }

    static String routeNetworkUrl(String solutionId, String lang) {
        return LoadRequest.syncGraphUrl(solutionId, lang);
    }
}
