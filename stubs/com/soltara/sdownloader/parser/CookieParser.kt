// Stands in for com.soltara.sdownloader.parser.CookieParser of the downloader module: the social sign-in that would fill this cookie is not rebuilt, so it stays null (no signed-in cookie).
package com.soltara.sdownloader.parser

object CookieParser {
    /** The signed-in session's cookie, sent with the downloads whose type needs one; none here. */
    val cookie: String? = null
}
