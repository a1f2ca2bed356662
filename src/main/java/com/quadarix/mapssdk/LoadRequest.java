/*
 * Builds the server's sync URLs by filling a URI template with the solution id and language, with
 * one static method per endpoint. A LoadRequest stores one of three endpoint kinds together with
 * the key and language given to its factory. getUrl picks the matching static builder, so applied
 * user roles and any fallback values are taken when getUrl runs, not when the request is created.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sync endpoint URLs. A null apiKey or lang falls back to the current QuadaRix
 * value, so callers may pass null for either.
 */
final class LoadRequest {

    /**
     * Endpoint kinds; any value other than VENUES or USER_ROLES builds the locations URL in
     * getUrl.
     */
    private static final int LOCATIONS = 0, VENUES = 1, USER_ROLES = 2;

    /**
     * One of LOCATIONS, VENUES or USER_ROLES, fixed by the factory that created the request.
     */
    private final int type;
    private final String apiKey;
    private final String lang;

    private LoadRequest(int type, String apiKey, String lang) {
        this.type = type;
        this.apiKey = apiKey;
        this.lang = lang;
    }

    /** Request for the locations; the URL is built when loading, with the key and language current then. */
    static LoadRequest create(String apiKey, String lang) {
        return new LoadRequest(LOCATIONS, apiKey, lang);
    }

    static LoadRequest createVenues(String apiKey, String lang) {
        return new LoadRequest(VENUES, apiKey, lang);
    }

    static LoadRequest createUserRoles(String apiKey, String lang) {
        return new LoadRequest(USER_ROLES, apiKey, lang);
    }

    /**
     * Each call rebuilds the URL, so two calls can differ if the current key, language or applied
     * roles change in between.
     */
    final String getUrl() {
        switch (type) {
            case VENUES:
                return syncVenuesUrl(apiKey, lang);
            case USER_ROLES:
                return syncAppUserRolesUrl(apiKey, lang);
            default:
                return syncLocationsUrl(apiKey, lang);
        }
    }

    /**
     * Unlike the builders that take a lang parameter, this one always takes the language from
     * QuadaRix.getLanguage().
     */
    static String syncDatasetUrl(String apiKey) {

        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/dataset?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        String lang = QuadaRix.getLanguage();

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);

        String syncDatasetUrl = template.generate(urlParams);
        return syncDatasetUrl;
    }

    /**
     * Follows the same two-parameter pattern as the other builders: solutionId and lang are filled
     * in, and the template adds the fixed v=5 query value.
     */
    static String syncBuildingsUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/buildings?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);
        String syncBuildingsUrl = template.generate(urlParams);
        return syncBuildingsUrl;
    }

    /**
     * Only the solution id is filled in; this endpoint carries no language.
     */
    static String syncSolutionsUrl(String apiKey) {

        Map<String, String> urlParams = new HashMap<>(1);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/solutions?solutionId={solutionId}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        urlParams.put("solutionId", apiKey);
        String syncSolutionsUrl = template.generate(urlParams);
        return syncSolutionsUrl;
    }

    /**
     * Used by getUrl for VENUES requests.
     */
    static String syncVenuesUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/venues?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }
        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);
        String syncVenuesUrl = template.generate(urlParams);
        return syncVenuesUrl;
    }

    /**
     * The locations URL gains an appUserRoleIds parameter only when applied user roles exist and
     * are not empty; otherwise the plain template is used.
     */
    static String syncLocationsUrl(String apiKey, String lang) {
        String url = "https://api.quadarix.com/sync/locations?solutionId={solutionId}&lr={lang}&v=5";
        if (QuadaRix.getAppliedUserRoles() != null && !QuadaRix.getAppliedUserRoles().isEmpty()) {
            url = "https://api.quadarix.com/sync/locations?solutionId={solutionId}&lr={lang}&appUserRoleIds={appUserRoleIds}&v=5";
        }
        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate(url);

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }
        // Role keys are joined with commas in list order, so keys "staff" and "guest" give
        // "staff,guest"; a non-null empty role list yields an empty string.
        if (QuadaRix.getAppliedUserRoles() != null) {
            StringBuilder sb = new StringBuilder();
            for (UserRole role : QuadaRix.getAppliedUserRoles()) {
                if (sb.length() == 0) {
                    sb.append(role.getKey());
                } else {
                    sb.append("," + role.getKey());
                }
            }
            urlParams.put("appUserRoleIds", sb.toString());
        }

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);
        String syncLocationsUrl = template.generate(urlParams);

        return syncLocationsUrl;
    }

    static String syncAppConfigUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/appconfig?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);

        final String syncAppConfigUrl = template.generate(urlParams);
        return syncAppConfigUrl;
    }

    /**
     * Used by getUrl for USER_ROLES requests; unlike the locations URL, it never carries role ids.
     */
    static String syncAppUserRolesUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(2);

        String url = "https://api.quadarix.com/sync/appuserroles?solutionId={solutionId}&lr={lang}&v=5";
        URITemplate template = new URITemplate(url);

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);

        String syncAppUserRolesUrl = template.generate(urlParams);
        return syncAppUserRolesUrl;
    }

    static String syncGraphUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(2);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/graph?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }

        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);
        String syncGraphUrl = template.generate(urlParams);
        return syncGraphUrl;
    }

    static String syncCategoriesUrl(String apiKey, String lang) {

        Map<String, String> urlParams = new HashMap<>(1);
        URITemplate template = new URITemplate("https://api.quadarix.com/sync/categories?solutionId={solutionId}&lr={lang}&v=5");

        if (apiKey == null) {
            apiKey = QuadaRix.getApiKeyValue();
        }
        if (lang == null) {
            lang = QuadaRix.getLanguage();
        }
        urlParams.put("solutionId", apiKey);
        urlParams.put("lang", lang);
        String syncCategoriesUrl = template.generate(urlParams);
        return syncCategoriesUrl;
    }
}
