/*
 * Points the code's https server addresses at another server: with the system property
 * rec.server set (for example http://127.0.0.1:8765) each address keeps its path and query but
 * takes that scheme and host. Unset or blank, every address stays exactly as written.
 */
package com.zalsanix.rec

object Servers {
    fun at(url: String): String {
        val base = System.getProperty("rec.server")?.trim()?.trimEnd('/') ?: return url
        if (base.isBlank()) return url
        return base + "/" + url.substringAfter("://").substringAfter('/', "")
    }
}
