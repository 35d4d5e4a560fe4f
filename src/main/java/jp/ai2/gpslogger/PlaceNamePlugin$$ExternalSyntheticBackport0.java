/*
 * Declares an empty final class with no fields or methods.
 */
package jp.ai2.gpslogger;

public final class PlaceNamePlugin$$ExternalSyntheticBackport0 {
}
