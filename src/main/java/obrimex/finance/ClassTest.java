/*
 * Has only an empty main method, so running it does nothing.
 */
package obrimex.finance;

public class ClassTest
{
	public static void main( String[] args )
	{
	}
}
