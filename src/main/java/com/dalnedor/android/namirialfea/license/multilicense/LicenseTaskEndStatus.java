/*
 * Outcome codes that licence tasks pass to OnLicenseTaskEndListener; the migration task forwards
 * whatever status the service returns.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

/**
 * How a licence request, recovery or migration ended.
 */
public enum LicenseTaskEndStatus {
    OK,
    LICENSE_RECOVERED,
    ERROR_NO_INTERNET_CONNECTION,
    ERROR_LICENSE_NOT_FOUND,
    ERROR_LICENSE_DATA_NOT_VALID,
    ERROR_PENDING_REQUEST,
    ERROR_MIGRATION_NEW_ID_ALREADY_PRESENT
}
