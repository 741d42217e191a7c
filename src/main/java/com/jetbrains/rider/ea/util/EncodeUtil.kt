package com.jetbrains.rider.ea.util

import java.net.URLEncoder

/** The value encoded for a URL query. */
fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
