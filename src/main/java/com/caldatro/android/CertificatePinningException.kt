/*
 * Singleton error for pinning failure: status 0, error_code CERTIFICATE_PINNING_FAILURE.
 */
package com.caldatro.android

object CertificatePinningException : APIException(0, "{\"error_code\":\"CERTIFICATE_PINNING_FAILURE\"}")
