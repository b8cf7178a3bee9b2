package com.caltalor;

/**
 * The Enum AnswerForDeal.
 */
public enum AnswerForDeal
	{
	/**
	 * Wants to cancel deal
	 */
	Cancel,
	/**
	 * Wants to continue deal
	 */
	Continue,
	/**
	 * No answer
	 */
	None;

	/**
	 * Returns the integer code for the answer
	 *
	 * @param answer the AnswerForDeal answer
	 * @return 0 for Cancel, 1 for Continue, 2 otherwise
	 */
	public static int toInt(AnswerForDeal answer)
		{
		if (answer == null)
			return 2;
		switch (answer)
			{
			case Cancel:
				return 0;
			case Continue:
				return 1;

			case None:
				return 2;
			}
		return 2;
		}
	}
