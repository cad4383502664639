/*
 * Shared base for group and individual addresses. It keeps the high and low address bytes, writes
 * them in that order, and gives byte-wise equality, hashing and ordering.
 */
package com.dalrovia.knx;

@SuppressWarnings("rawtypes")
public abstract class KnxAddress implements Comparable {
	public int compareTo(Object o) {
		return compareAddress((KnxAddress) o);
	}

	short high, low;

	KnxAddress(short high, short low) {
		this.high = high;
		this.low = low;
	}

	@Override
	public int hashCode() {
		return low * 17 + high;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		KnxAddress a = (KnxAddress) obj;
		return (high == a.high) && (low == a.low);
	}

	public int compareAddress(KnxAddress a) {
		// Any group address sorts after any individual address. Otherwise the high byte decides
		// and the low byte breaks ties.
		if ((this instanceof GroupAddress) && (a instanceof IndividualAddress)) {
			return 1;
		} else if ((this instanceof IndividualAddress)
				&& (a instanceof GroupAddress)) {
			return -1;
		}
		int res = high - a.high;
		if (res == 0) {
			res = low - a.low;
		}
		return res;
	}

	public void write(PacketWriter out) {
		out.writeByte(high).writeByte(low);
	}

	/**
	 * Wraps NumberFormatException in KnxException, so callers of parse see a single exception
	 * type.
	 */
	static int parseInteger(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new KnxException("Not an integer", e);
		}
	}
}
