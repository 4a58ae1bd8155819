/*
 * Declares a public class that holds no fields or methods.
 */
package obrimex.finance;

public class ClassCreateBill {
}
