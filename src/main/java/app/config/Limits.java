/*
 * Two mutable static int bounds, one low and one high.
 */
package app.config;

public class Limits {
    public static int lowLimit = 10000;
    public static int highLimit = 20000000;
}
