/*
 * Serializable pair of float coordinates; as a data class it compares by lat and lng.
 */
package gt.com.softlogic.cengiriegos.structures

import kotlinx.serialization.Serializable

@Serializable
data class LatLng(val lat: Float, val lng: Float)
