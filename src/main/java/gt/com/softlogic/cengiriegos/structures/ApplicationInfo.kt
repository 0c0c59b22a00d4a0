/*
 * Holds one application record with its date, mill, lots and weather readings taken at start and
 * finish.
 */
package gt.com.softlogic.cengiriegos.structures

class ApplicationInfo {
    var id = 0
    var date = ""
    var mill = ""
    var lots = ""
    var initial_wind_speed: Int = 0
    /**
     * Each wind direction is stored twice, as text and as a separate integer id, and the two are
     * kept apart.
     */
    var initial_wind_direction = ""
    var initial_wind_direction_id: Int = 0
    var initial_temperature: Int = 0
    var initial_humidity: Int = 0
    var final_wind_speed: Int = 0
    var final_wind_direction = ""
    var final_wind_direction_id: Int = 0
    var final_temperature: Int = 0
    var final_humidity: Int = 0
}
