/*
 * Declares App, an empty class with no fields or methods.
 */
package arg.prefs;

public class App {
}
