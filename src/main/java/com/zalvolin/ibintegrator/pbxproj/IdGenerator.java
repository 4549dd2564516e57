package com.zalvolin.ibintegrator.pbxproj;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes object ids in the form that Xcode uses: 24 uppercase hexadecimal digits. A random prefix
 * per generator keeps new ids apart from those already in a loaded file, and a counter keeps them
 * unique within the process.
 */
final class IdGenerator {

	private final int prefix = new SecureRandom().nextInt();
	private final AtomicLong counter = new AtomicLong();

	final String generateId() {
		// Eight hex digits of the prefix, then sixteen of the counter: prefix 1A2B3C4D gives
		// 1A2B3C4D0000000000000001 first.
		return String.format("%08X%016X", prefix, counter.incrementAndGet());
	}
}
