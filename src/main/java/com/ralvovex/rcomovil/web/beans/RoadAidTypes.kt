/*
 * Maps assistance categories to integer codes, where OTHER is 0 rather than following GRUA.
 */
package com.ralvovex.rcomovil.web.beans

enum class RoadAidTypes(val value : Int) {
    SERVICE(1), SOS(2), GRUA(3), OTHER(0)
}
