package com.renvazo.app

import java.io.IOException

/** Unsuccessful HTTP answer, carrying its status code. */
class ApiException(val code: Int) : IOException("HTTP $code")
