/*
 * Declares a final class with no fields or methods.
 */
package tv.renlera.fxconverter.manager;

final
public class EnumSwitchMaps {
}
