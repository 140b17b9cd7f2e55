/*
 * Names the two temperature scales, Celsius and Fahrenheit, as plain constants.
 */
package net.selrovex.home;

public enum DegreeUnit {
    CELSIUS,
    FAHRENHEIT
}
