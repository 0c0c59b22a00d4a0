/*
 * Holds location and network fields for an IP lookup, using empty strings and zero coordinates as
 * defaults.
 */
package gt.com.softlogic.cengiriegos.structures

class IPInfo {
    var status = ""
    var country = ""
    var countryCode = ""
    var region = ""
    var regionName = ""
    var city = ""
    var zip = ""
    var lat: Double = 0.0
    var lon: Double = 0.0
    var timezone = ""
    var isp = ""
    var org = ""
    /**
     * The name is in backticks because as is a Kotlin keyword.
     */
    var `as` = ""
    var query = ""
}
