/*
 * Plain field holder mirroring ColorItem, every field defaulting to -1.
 */
package com.dorlarel.sticky.db

class ColorItemDto {
    var id: Long = -1
    var number: Long = -1
    var color: Long = -1
    var type: Long = -1
    var category: Long = -1
}
