/*
 * Plain holder of pay and get counts and values, with a derived balance.
 */
package obrimex.finance;

import java.util.ArrayList;

public class ClassSum
{
	int id;
	String name;
	int payNum = 0;
	double payValue = 0f;
	int getNum = 0;
	double getValue = 0f;
	ArrayList<String> methods = new ArrayList<String>();
	double initValue = 0f;

	/**
	 * Returns payValue minus getValue, so 100 paid and 30 got gives 70; initValue is not included.
	 */
	public double getAvaible()
	{
		return payValue - getValue;
	}
}
