/*
 * An IOException that also carries a status, code and retry-after seconds.
 */
package com.ellebex.phone

import java.io.IOException

class ApiException(val status: Int, val code: String, message: String, val retryAfterSeconds: Int = 0) :
    IOException(message)
