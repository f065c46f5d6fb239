/*
 * An enum of ad modes, each carrying an int type; interstitial is 1.
 */
package com.joomob;

/**
 * Ad format labels.
 */
public class JMobEnum {

	public enum JMobTypeMode {
		JM_TYPE_INTERST(1);

		private final int type;

		JMobTypeMode(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
}
