/*
 * Holds the initial and final weather readings as integers.
 */
package gt.com.softlogic.cengiriegos.structures

class SyncInfo {
    var initial_wind_speed: Int = 0
    /**
     * Unlike ApplicationInfo, the wind directions here are stored only as integers, with no text
     * form.
     */
    var initial_wind_direction: Int = 0
    var initial_temperature: Int = 0
    var initial_humidity: Int = 0
    var final_wind_speed: Int = 0
    var final_wind_direction: Int = 0
    var final_temperature: Int = 0
    var final_humidity: Int = 0
}
