/*
 * Checks that JVM system properties change how metadata behaves by running Child in a fresh JVM
 * twice, once with no properties and once with four, and matching its printed lines. Child
 * serializes message metadata with a 1500 ms preprocessing timestamp. It prints the raw long at
 * offset 9, the value read back, whether native metadata is on, and the JSON text.
 */
package com.prilavia.rog.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.io.IOElasticBuffer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The config switches are read once, when the JVM starts: each run here starts its own JVM. */
class RogConfigSwitchTest {

	/** What the started JVM runs. */
	public static final class Child {
		public static void main(String[] args) {
			final RogDirectMetadata m = RogDirectMetadata.create();
			m.setIsMessage(true);
			m.setPreProcessingTs(1500);
			final IOElasticBuffer buffer = IOElasticBuffer.create(() -> 16);
			m.serialize(buffer, 0);
			// version byte, hasFlags and flags come first: the timestamp is at 9
			System.out.println("raw=" + buffer.getLong(9) + " back=" + RogDirectMetadata.createFrom(buffer, 0).getPreProcessingTs());
			System.out.println("native=" + RogDirectMetadata.isNativeMetadataEnabled());
			System.out.println(m.metadataToJsonString());
		}
	}

	/**
	 * The command is java, the given -D options, -cp with this JVM's class path, and Child's name.
	 * stderr is merged, so the config trace and any failure land in the output that assertions
	 * print.
	 */
	private static String run(String... properties) throws Exception {
		final String[] command = new String[properties.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		System.arraycopy(properties, 0, command, 1, properties.length);
		command[properties.length + 1] = "-cp";
		command[properties.length + 2] = System.getProperty("java.class.path");
		command[properties.length + 3] = Child.class.getName();
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is drained to end of stream before waitFor, so a child that fills the pipe
		// cannot stall while the test waits.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	@Test
	void switchesTakeEffect() throws Exception {
		final String defaults = run();
		// By default the timestamp is stored in microseconds (1500 ms gives raw 1500000), native
		// metadata is on, and the JSON is compact.
		assertTrue(defaults.contains("raw=1500000 back=1500\nnative=true\n{\"class\""), defaults);
		assertFalse(defaults.contains("NATIVE ROG METADATA"), defaults);

		final String switched = run("-Dnv.rog.metadata.disablemicrotimestamps=true", "-Dnv.rog.metadata.disablenative=true",
				"-Dnv.native.configtrace=true", "-Dnv.indent.json=true");
		// With the switches set, the trace line appears, the raw long stays 1500 ms, native is
		// off, and the JSON is indented.
		assertTrue(switched.contains("NATIVE ROG METADATA BUFFERS ARE DISABLED\n"), switched);
		assertTrue(switched.contains("raw=1500 back=1500\nnative=false\n{\n  \"class\""), switched);
	}
}
