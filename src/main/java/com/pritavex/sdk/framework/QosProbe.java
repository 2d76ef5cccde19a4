package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Drives one UDP round-trip test (a sender on the calling thread and a receiver on its own looper
 * thread) and runs the download and upload transfer tests.
 */
class QosProbe {
	private static final Object measureLock = new Object();
	private static final Object threadLock = new Object();
	private static final Object stopLock = new Object();
	private static final Object runLock = new Object();
	private static final String TAG = "TTQoSHelperFunctions";
	private Handler handler;
	private DatagramSocket socket = null;
	private boolean responseReceived = false;
	private Bundle lastResult;
	private volatile Thread thread;

	/**
	 * An empty list yields {0}, not an empty array, so callers can always read element 0 and treat
	 * 0 as "nothing received".
	 */
	private static int[] byteListToIntArray(ArrayList<Byte> list) {
		int[] result = new int[list.size()];
		int i = 0;
		if (list.size() <= 0) {
			return new int[]{0};
		} else {
			for (int b : list) {
				result[i++] = b & 0xFF;
			}
		}
		return result;
	}

	/**
	 * An empty list yields {0L}, so element 0 always exists; a 0 first time is read downstream as
	 * "no replies".
	 */
	private static long[] longListToArray(ArrayList<Long> list) {
		long[] result = new long[list.size()];
		int i = 0;
		if (list.size() <= 0) {
			return new long[]{0L};
		} else {
			for (long l : list) {
				result[i++] = l;
			}
		}
		return result;
	}

	/**
	 * Converts list of integers to array
	 *
	 * @param list list of intgers
	 * @return int array
	 */
	private static int[] integerListToIntArray(ArrayList<Integer> list) {
		int[] result = new int[list.size()];
		int i = 0;
		if (list.size() <= 0) {
			return new int[]{0};
		} else {
			for (int b : list) {
				result[i++] = b;
			}
		}
		return result;
	}

	/**
	 * Placeholder result for a round-trip test that produced no measures. The valid flag is always
	 * false here, and privacy goes into the interrupted flag. Counts are the default or invalid
	 * value truncated to int.
	 */
	static Bundle createResultBundle(boolean privacy, boolean isValid) {
		double returnVal;
		if (isValid) {
			returnVal = BroadcastKeys.getDefaultValue();
		} else {
			returnVal = BroadcastKeys.getInvalidValue();
		}

		Bundle results = new Bundle();
		results.putBoolean(BroadcastKeys.getInterruptedKey(), privacy);
		results.putBoolean(BroadcastKeys.getValidKey(), false);
		results.putDouble(BroadcastKeys.getAverageJitterKey(), returnVal);
		results.putDouble(BroadcastKeys.getMaxJitterKey(), returnVal);
		results.putDouble(BroadcastKeys.getMinJitterKey(), returnVal);
		results.putDouble(BroadcastKeys.getAverageLatencyKey(), returnVal);
		results.putDouble(BroadcastKeys.getMaxLatencyKey(), returnVal);
		results.putDouble(BroadcastKeys.getMinLatencyKey(), returnVal);
		int returnValInt = (int) returnVal;
		results.putInt(BroadcastKeys.getPacketsSentKey(), returnValInt);
		results.putDouble(BroadcastKeys.getPacketsLostKey(), returnVal);
		results.putDouble(BroadcastKeys.getPacketLossKey(), returnVal);
		results.putDouble(BroadcastKeys.getOutOfOrderKey(), returnVal);
		results.putDouble(BroadcastKeys.getDiscardedPacketsKey(), returnVal);
		results.putDouble(BroadcastKeys.getDiscardedPercentageKey(), returnVal);
		results.putInt(BroadcastKeys.getPacketSizeKey(), returnValInt);
		results.putInt(BroadcastKeys.getPacketGapKey(), returnValInt);
		results.putString(BroadcastKeys.getServerNameKey(), "");
		results.putString(BroadcastKeys.getServerIpKey(), "");
		return results;
	}

	/**
	 * Placeholder result for the transfer tests. The valid flag is written only when isValid is
	 * true.
	 */
	static Bundle createEmptyResultBundle(boolean privacy, boolean isValid) {
		double returnVal;

		Bundle results = new Bundle();
		if (isValid) {
			returnVal = BroadcastKeys.getDefaultValue();
			results.putBoolean(BroadcastKeys.getValidKey(), false);
		} else {
			returnVal = BroadcastKeys.getInvalidValue();
		}
		results.putString(BroadcastKeys.getDownloadServerKey(), "");
		results.putString(BroadcastKeys.getDownloadIpKey(), "");
		results.putString(BroadcastKeys.getUploadServerKey(), "");
		results.putString(BroadcastKeys.getUploadIpKey(), "");
		results.putBoolean(BroadcastKeys.getInterruptedKey(), privacy);
		results.putDouble(BroadcastKeys.getDownloadThroughputKey(), returnVal);
		results.putDouble(BroadcastKeys.getUploadThroughputKey(), returnVal);
		return results;
	}

	/**
	 * Puts every stored round-trip statistic back to the default, so a failed run does not leave
	 * the previous run's numbers behind.
	 */
	static void resetStats() {
		LoggerSettings.setAverageJitter(BroadcastKeys.getDefaultValue());
		LoggerSettings.setMaxJitter(BroadcastKeys.getDefaultValue());
		LoggerSettings.setMinJitter(BroadcastKeys.getDefaultValue());
		LoggerSettings.setAverageLatency(BroadcastKeys.getDefaultValue());
		LoggerSettings.setMaxLatency(BroadcastKeys.getDefaultValue());
		LoggerSettings.setMinLatency(BroadcastKeys.getDefaultValue());
		LoggerSettings.setPacketCount(BroadcastKeys.getDefaultValue());
		LoggerSettings.setLostPackets(BroadcastKeys.getDefaultValue());
		LoggerSettings.setLostPacketPercentage(BroadcastKeys.getDefaultValue());
		LoggerSettings.setOutOfSequence(BroadcastKeys.getDefaultValue());
		LoggerSettings.setDiscardedPackets(BroadcastKeys.getDefaultValue());
		LoggerSettings.setDiscardedPercentage(BroadcastKeys.getDefaultValue());
	}

	/**
	 * Sends server response network Probes to the server
	 *
	 * @param sock         socket to use to send
	 * @param serverIpAddr address of the server to connect to
	 * @param numPackets   number of packets to send
	 * @param packetSize   size of packets to send
	 * @param packetGap    gap, in milliseconds, between packets being
	 *                     sent
	 * @return array of long storing the time each packet was sent; the
	 *         first entry is 0 after an I/O error and -1 after any other
	 *         error
	 * @throws InterruptedException exception thrown when the sleep call is
	 *                              interrupted.
	 */
	private long[] sendProbes(DatagramSocket sock, String serverIpAddr,
	                          int numPackets, int packetSize, int packetGap)
			throws InterruptedException {
		// Element 0 doubles as the status: 0 after an I/O error, -1 after any other error,
		// otherwise a System.nanoTime() reading.
		long[] sendTimes = new long[numPackets];
		try {
			// Prepare the packet
			InetAddress serverAddress = InetAddress.getByName(serverIpAddr);
			byte[] buffer = new byte[packetSize];
			byte pktNum = 0;

			// Send the packets
			for (int i = 0; i < numPackets; i++) {
				// Put the index into the first byte
				buffer[0] = pktNum;
				// Create a datagram from the buffer and specified
				// location
				DatagramPacket packet =
						new DatagramPacket(buffer, buffer.length, serverAddress, 10050);

				// Grab the current time
				long sendTime = System.nanoTime();
				// Actually send the packet
				sock.send(packet);
				// Store the send time
				sendTimes[i] = sendTime;
				// Increment our index
				pktNum++;
				// The packet number sits in the first byte and is sent back by the server, which
				// lets each reply be matched to sendTimes.
				pktNum %= 256;
				// Briefly sleep
				Thread.sleep(packetGap);
			}
		} catch (IOException ex) {
			// A 0 here tells runServerResponseTest that sending failed with an I/O error (status
			// 4).
			sendTimes[0] = 0;
		} catch (Exception ex) {
			// A -1 here tells runServerResponseTest that sending failed for another reason (status
			// 0).
			sendTimes[0] = -1;
		}
		return sendTimes;
	}

	/**
	 * Listens for the response to the probes on the specified socket
	 *
	 * @param sock        socket to listen for messages on
	 * @param numPackets  number of packets the server is expected to
	 *                    send
	 * @param testTimeout number of seconds to wait for the replies
	 * @return Bundle containing all call results including Times,
	 *         PacketNumbers server DNS and IP address
	 */
	private Bundle receiveReplies(DatagramSocket sock, int numPackets, long testTimeout) {
		// Reads up to twice the sent count, so duplicate replies do not end the loop before every
		// distinct packet has arrived.
		int potentialPackets = numPackets * 2;
		Bundle results = new Bundle();
		int status = 1;
		byte[] buffer = new byte[1];
		// Create a datagram to receive the packet in
		DatagramPacket packet = new DatagramPacket(buffer, 1);
		ArrayList<Long> times = new ArrayList<Long>();
		ArrayList<Byte> numbers = new ArrayList<Byte>();
		int packetCount = 0;
		long wallTime = System.currentTimeMillis();
		// testTimeout is in seconds. For example, 5 gives an end time 5000 ms from now.
		long endTime = wallTime + (1000 * testTimeout);

		for (int i = 0; i < potentialPackets && System.currentTimeMillis() < endTime; i++) {
			try {
				// Listen for a packet
				sock.receive(packet);
				// Grab the current time
				long recvTime = System.nanoTime();
				// Store the time and packet index
				times.add(i, recvTime);
				// Stores the byte the server echoed back, which is the packet number placed by
				// sendProbes.
				numbers.add(i, buffer[0]);
				packetCount++;

			} catch (IOException ex) {
				// Status 4 covers I/O failures, including the 2 second receive timeout set on the
				// socket. The replies gathered so far are kept.
				status = 4;
				break;
			} catch (Exception ex) {
				status = 0;
				break;
			}
		}

		long[] timesArray = longListToArray(times);
		int[] nonAlteredPacketNumbers = byteListToIntArray(numbers);
		results.putString("SERVER DNS", "");
		results.putString("SERVER IP", "");
		// The packet's address is set only after at least one successful receive. Without a reply,
		// the server fields stay empty.
		if (packet.getAddress() != null) {
			results.putString("SERVER DNS",
					packet.getAddress().getHostName());
			results.putString("SERVER IP",
					packet.getAddress().getHostAddress());
		}
		results.putInt("PACKETS RETURNED", packetCount);
		results.putLongArray("TIME", timesArray);
		results.putIntArray("PACKET NUMBERS", nonAlteredPacketNumbers);
		results.putInt("STATUS", status);

		return results;
	}

	/**
	 * Runs a server response test and calculates timing measures.
	 *
	 * @param sample     NetworkSample
	 * @param serverName server to test against
	 * @return Bundle containing test measures
	 * @throws InterruptedException Thrown by the wait method which is
	 *                              called to allow the receive thread to post before this
	 *                              thread finishes
	 */
	synchronized Bundle runServerResponseTest(NetworkSample sample,
	                                          String serverName) throws InterruptedException {
		long[] timesArray;
		Bundle results = new Bundle();
		results.putInt(BroadcastKeys.getResponseStatusKey(), 0);
		try {
			// Create a UDP socket
			socket = new DatagramSocket();
			// Bounds each receive to 2 s, so the receiver thread cannot block forever after the
			// server stops replying.
			socket.setSoTimeout(2000); // 2 second timeout for send and
			// receive

			// Create a thread to run the receive loop in
			startResponseThread(Integer.parseInt(sample.getPacketCount()),
					Integer.parseInt(sample.getResponseTimeout()));
			// Run the send loop
			timesArray = sendProbes(socket, serverName,
					Integer.parseInt(sample.getPacketCount()),
					Integer.parseInt(sample.getPacketSize()),
					Integer.parseInt(sample.getPacketGap()));

			// Any first entry other than 0 or -1 is a send time, so sending succeeded.
			if ((timesArray[0] != 0) && (timesArray[0] != -1)) {
				// Wait a certain amount of time for the receiver to
				// get a response
				long endTime = System.currentTimeMillis()
						+ (Integer.parseInt(sample.getResponseTimeout()) * 1000);
				// Polls every 20 ms until the receiver sets responseReceived, the response timeout
				// passes, or connectivity drops. wait() needs this method's monitor, which
				// synchronized provides.
				while (!responseReceived) {
					if ((System.currentTimeMillis() < endTime)
							&& !Connectivity.isConnectionLost()) {
						wait(20);
						continue;
					}
					// We ran out of time or connectivity is lost
					timesArray[0] = 0;
					// Stops the receiver before returning so its looper does not outlive the test.
					stopResponseThread();
					if (!Connectivity.isConnectionLost()) {
						// Status 3 means the wait timed out; when connectivity was lost, status
						// stays 0.
						results.putInt(BroadcastKeys.getResponseStatusKey(), 3);
					}
					resetStats();
					Bundle emptyResults = createResultBundle(Connectivity.isConnectionLost(), true);
					emptyResults.putAll(results);
					return emptyResults;
				}
				// A response was received, stop the thread now
				stopResponseThread();
				// Cleared for the next run, since the field persists between calls.
				responseReceived = false;
				long[] times = lastResult.getLongArray("TIME");
				// A 0 first time is the empty-list marker from longListToArray, meaning nothing
				// arrived.
				if (times != null && times[0] != 0) {
					String serverIp = lastResult
							.getString("SERVER IP");
					int[] pktNums =
							lastResult.getIntArray("PACKET NUMBERS");
					// Create a new bundle to pass stuff back on
					lastResult = new Bundle();
					// Calculate the timing measures
					Bundle measures =
							calculateServerResponseMeasures(sample,
									times, timesArray, pktNums);
					if (measures == null) {
						// A null bundle indicates some kind of
						// error with the calculation.
						resetStats();
						measures = createResultBundle(false, true);
					} else {
						measures.putInt(BroadcastKeys.getResponseStatusKey(), 1);
					}

					measures.putInt(BroadcastKeys.getPacketSizeKey(),
							Integer.parseInt(sample.getPacketSize()));
					measures.putInt(BroadcastKeys.getPacketGapKey(),
							Integer.parseInt(sample.getPacketGap()));
					measures.putString(BroadcastKeys.getServerNameKey(),
							serverName);
					measures.putString(BroadcastKeys.getServerIpKey(),
							serverIp);
					measures.putBoolean(BroadcastKeys.getInterruptedKey(),
							false);
					measures.putBoolean(BroadcastKeys.getValidKey(),
							true);
					return measures;
				}
				results.putInt(BroadcastKeys.getResponseStatusKey(),
						lastResult.getInt("STATUS"));
				resetStats();
				Bundle emptyResults = createResultBundle(false, true);
				emptyResults.putAll(results);
				return emptyResults;
			}
			// No packets were sent, so no results
			stopResponseThread();
			results = createResultBundle(false, true);
			// A 0 first send time means an I/O failure (status 4); -1 means any other failure
			// (status 0).
			results.putInt(BroadcastKeys.getResponseStatusKey(), timesArray[0] == 0 ? 4 : 0);
			socket.close();

		} catch (SocketException ex) {
			results.putInt(BroadcastKeys.getResponseStatusKey(), 4);
			return results;
		} catch (Exception ex) {
			results.putInt(BroadcastKeys.getResponseStatusKey(), 0);
			return results;
		} finally {
			// Make sure the socket is closed
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		return results;
	}

	/**
	 * Calculates the timing measures based on the times and packet
	 * numbers received
	 *
	 * @param sample         NetworkSample
	 * @param receivedTimes  Times from server
	 * @param requestedTimes Times request was sent
	 * @param receivedNumber Packet numbers returned from server
	 * @return A bundle containing the average, maximum and minimum jitter
	 *         and latency in milliseconds, the packets sent, the packets
	 *         lost and their percentage, the out of sequence packets, and
	 *         the lost plus out of sequence packets and their percentage;
	 *         null if the calculation failed
	 */
	private Bundle calculateServerResponseMeasures(NetworkSample sample,
	                                               long[] receivedTimes, long[] requestedTimes, int[] receivedNumber) {
		// Serializes use of the shared statistics in LoggerSettings across instances.
		synchronized (measureLock) {
			try {
				// Filter out any duplicates from the received lists
				Bundle noDups = filterReceived(receivedTimes,
						receivedNumber);
				// After filtering, each packet number appears once, and times stay aligned with
				// their numbers.
				receivedTimes = noDups.getLongArray("ReceivedTimes");
				receivedNumber = noDups.getIntArray("ReceivedPackets");

				// Retrieve the times
				long[] nonAlteredReceivedTimes = receivedTimes;
				int[] nonAlteredPacketNumbers = receivedNumber;

				// Make sure the test was valid
				if (nonAlteredReceivedTimes == null
						|| nonAlteredPacketNumbers == null) {
					return null;
				}

				// Initialize variables
				long minLatency = 0;
				long sumLatency = 0;
				long prevLatency = 0;
				long sumJitter = 0;
				long maxLatency = 0;
				long maxJitter = 0;
				long minJitter = 0;
				boolean firstValidSampleAcquired = false;
				int outOfSequence = 0;
				int expectedSeqNum = 0;
				int latencySamples = 0;
				int jitterSamples = 0;
				boolean firstValidJitterSampleAcquired = false;

				// Look at each returned time; latency is half the
				// round trip time
				for (int packetIndex = 0; packetIndex < nonAlteredReceivedTimes.length; packetIndex++) {
					// The first reply sets the baseline latency and min/max, but adds no jitter,
					// because jitter needs a previous latency.
					if (!firstValidSampleAcquired) {
						// Consider that the first packet we received
						// may not be packet zero
						expectedSeqNum =
								nonAlteredPacketNumbers[packetIndex];
						// requestedTimes is indexed by packet number. Latency is half the round
						// trip: sent at 0 ns and received at 40,000,000 ns gives 20,000,000 ns,
						// which is 20 ms.
						prevLatency =
								(nonAlteredReceivedTimes[packetIndex] - requestedTimes[expectedSeqNum]) / 2;
						sumLatency += prevLatency;
						latencySamples++;
						maxLatency = prevLatency;
						firstValidSampleAcquired = true;
						minLatency = maxLatency;
					} else {
						// Move to the next packet
						expectedSeqNum++;
						// Check sequence numbers match
						if (expectedSeqNum == nonAlteredPacketNumbers[packetIndex]) {
							long latency =
									(nonAlteredReceivedTimes[packetIndex] - requestedTimes[nonAlteredPacketNumbers[packetIndex]]) / 2;
							// Jitter is the change in latency between consecutive in-sequence
							// replies: latencies of 20 ms then 23 ms give 3 ms.
							long jitter = Math.abs(latency - prevLatency);
							if (!firstValidJitterSampleAcquired) {
								maxJitter = jitter;
								minJitter = maxJitter;
								firstValidJitterSampleAcquired = true;
							}
							sumJitter += jitter;
							jitterSamples++;
							sumLatency += latency;
							latencySamples++;
							// Set the minimum and maximum values
							if (latency < minLatency) {
								minLatency = latency;
							}
							if (latency > maxLatency) {
								maxLatency = latency;
							}
							if (jitter < minJitter) {
								minJitter = jitter;
							}
							if (jitter > maxJitter) {
								maxJitter = jitter;
							}
							prevLatency = latency;
						} else {
							// Sequence number not matched, continue
							// from this packet
							expectedSeqNum =
									nonAlteredPacketNumbers[packetIndex];
							prevLatency =
									(nonAlteredReceivedTimes[packetIndex] - requestedTimes[expectedSeqNum]) / 2;
							sumLatency += prevLatency;
							if (prevLatency < minLatency) {
								minLatency = prevLatency;
							}
							if (prevLatency > maxLatency) {
								maxLatency = prevLatency;
							}
							latencySamples++;
							outOfSequence++;
						}
					}
				}

				double avgJitter = BroadcastKeys.getDefaultValue();
				double maxJitterMs = BroadcastKeys.getDefaultValue();
				double minJitterMs = BroadcastKeys.getDefaultValue();
				double avgLatency = BroadcastKeys.getDefaultValue();
				double maxLatencyMs = BroadcastKeys.getDefaultValue();
				double minLatencyMs = BroadcastKeys.getDefaultValue();
				// nanoseconds to milliseconds
				if (jitterSamples != 0) {
					// sumJitter / jitterSamples is long division, so the average is truncated to
					// whole nanoseconds before conversion to ms.
					avgJitter = (sumJitter / jitterSamples) / 1000000.0;
					minJitterMs = minJitter / 1000000.0;
					maxJitterMs = maxJitter / 1000000.0;
				}
				if (latencySamples != 0) {
					avgLatency = (sumLatency / latencySamples) / 1000000.0;
					maxLatencyMs = maxLatency / 1000000.0;
					minLatencyMs = minLatency / 1000000.0;
				}

				int samples = Integer.parseInt(sample.getPacketCount());
				// Every latency sample is a distinct received packet. For example, 10 sent with 8
				// received and 1 out of sequence gives 2 lost (20%), 3 discarded (30%).
				int lostPackets = samples - latencySamples;
				double lostPacketPercentage =
						(double) (lostPackets * 100) / samples;
				int discardedPackets = lostPackets + outOfSequence;
				double discardedPercentage =
						(double) (discardedPackets * 100) / samples;

				LoggerSettings.setAverageJitter(avgJitter);
				LoggerSettings.setMaxJitter(maxJitterMs);
				LoggerSettings.setMinJitter(minJitterMs);
				LoggerSettings.setAverageLatency(avgLatency);
				LoggerSettings.setMaxLatency(maxLatencyMs);
				LoggerSettings.setMinLatency(minLatencyMs);
				LoggerSettings.setPacketCount(samples);
				LoggerSettings.setLostPackets(lostPackets);
				LoggerSettings.setLostPacketPercentage(lostPacketPercentage);
				LoggerSettings.setOutOfSequence(outOfSequence);
				LoggerSettings.setDiscardedPackets(discardedPackets);
				LoggerSettings.setDiscardedPercentage(discardedPercentage);

				// Return the results of the test
				Bundle results = new Bundle();
				results.putDouble(BroadcastKeys.getAverageJitterKey(), avgJitter);
				results.putDouble(BroadcastKeys.getMaxJitterKey(), maxJitterMs);
				results.putDouble(BroadcastKeys.getMinJitterKey(), minJitterMs);
				results.putDouble(BroadcastKeys.getAverageLatencyKey(), avgLatency);
				results.putDouble(BroadcastKeys.getMaxLatencyKey(), maxLatencyMs);
				results.putDouble(BroadcastKeys.getMinLatencyKey(), minLatencyMs);
				results.putInt(BroadcastKeys.getPacketsSentKey(), samples);
				results.putDouble(BroadcastKeys.getPacketsLostKey(), lostPackets);
				results.putDouble(BroadcastKeys.getPacketLossKey(),
						lostPacketPercentage);
				results.putDouble(BroadcastKeys.getOutOfOrderKey(), outOfSequence);
				results.putDouble(BroadcastKeys.getDiscardedPacketsKey(), discardedPackets);
				results.putDouble(BroadcastKeys.getDiscardedPercentageKey(),
						discardedPercentage);
				return results;
			} catch (Exception ex) {
				Logger.log(LogLevel.WARNING.level, getClass()
						.getName(), "calculateServerResponseMeasures failed: " + ex
								.getMessage(),
						ex);
				// Return null in this case
				return null;
			}
		}
	}

	/**
	 * Create a list of unique times and packet numbers
	 *
	 * @param receivedTimes  Times from server
	 * @param receivedNumber Packet numbers returned from server
	 * @return A bundle containing the first non-duplicate times and
	 *         packet numbers along with the number of duplicates
	 *         found.
	 */
	private Bundle filterReceived(long[] receivedTimes, int[] receivedNumber) {
		// Prepare the return data and a simple count of duplicates
		ArrayList<Integer> seenNums = new ArrayList<Integer>();
		ArrayList<Integer> receivedPackets = new ArrayList<Integer>();
		ArrayList<Long> correctReceivedTimes = new ArrayList<Long>();
		int i = 0;
		int duplicates = 0;
		// For each packet number received
		for (int pktNum : receivedNumber) {
			if (seenNums.contains(pktNum)) {
				// If we've received it before, count the duplicate
				duplicates++;
			} else {
				// Otherwise, add the packet number and time to
				// the appropriate lists
				seenNums.add(pktNum);
				receivedPackets.add(pktNum);
				correctReceivedTimes.add(receivedTimes[i]);
			}
			// Increment our index
			i++;
		}

		// Save the results for return
		Bundle result = new Bundle();
		result.putLongArray("ReceivedTimes",
				longListToArray(correctReceivedTimes));
		result.putIntArray("ReceivedPackets",
				integerListToIntArray(receivedPackets));
		result.putInt("NumberOfDuplicates", duplicates);
		// Return the duplicate filtered packet lists
		return result;
	}

	/**
	 * Starts a thread that listens on the socket for an estimated number
	 * of packets
	 *
	 * @param numPackets  number of packets to read from socket
	 * @param testTimeout number of seconds to wait for the replies
	 */
	private void startResponseThread(final int numPackets, final int testTimeout) {
		// Starts a receiver only if none is running. If thread creation fails, only a log entry is
		// written, and the caller then waits until its timeout.
		synchronized (threadLock) {
			try {
				if (thread == null) {
					thread =
							new Thread(
									new ProbeRunner(numPackets, testTimeout));
					thread.setName("TURec-t-0");
					thread.start();
				}
			} catch (InternalError e) {
				Logger.log(LogLevel.WARNING.code, TAG,
						"InternalError while creating SR test thread.", null);
			} catch (OutOfMemoryError e) {
				Logger.log(LogLevel.WARNING.code, TAG,
						"OOM while creating SR test thread.", null);
			}
		}
	}

	/**
	 * Stops the response receiver thread
	 */
	private void stopResponseThread() {
		synchronized (stopLock) {
			if (thread != null) {
				// The field is cleared before the interrupt, so a later start can create a fresh
				// thread.
				Thread tempThread = thread;
				thread = null;
				tempThread.interrupt();
				if (handler != null) {
					// Stop the handler
					handler.getLooper().quit();
				}
			}
		}
	}

	/**
	 * Receives the server replies on its own looper thread
	 */
	private class ProbeRunner implements Runnable {
		private int packetCount;
		private int timeoutSeconds;

		protected ProbeRunner(int packetNum, int secondsToCompletion) {
			packetCount = packetNum;
			timeoutSeconds = secondsToCompletion;
		}

		@Override
		public void run() {
			// Prepare
			Looper.prepare();
			handler = new Handler();

			lastResult =
					receiveReplies(socket, packetCount, timeoutSeconds);
			// Make sure we actually got something, since
			// receiveReplies will exit gracefully
			long[] timesArray = lastResult.getLongArray("TIME");
			// Publishes success only when the first time is nonzero. The empty marker {0} means no
			// replies arrived.
			if (Thread.currentThread() == thread) {
				responseReceived = timesArray != null && timesArray[0] != 0;
			}
			Looper.loop();
		}

	}

	/**
	 * Runs the downstream and upstream transfer tests
	 *
	 * @param ctx                  The context from which to run everything
	 * @param sample            NetworkSample
	 * @param requestedLogPoints the downstream and upstream targets
	 * @return request bundle containing information on success or failure
	 *         of the collection.
	 */
	Bundle runNetworkTests(Context ctx, NetworkSample sample,
	                       String[] requestedLogPoints) {
		// Serializes transfer test runs across instances.
		synchronized (runLock) {
			Bundle request = new Bundle();
			request.putInt(BroadcastKeys.getDownloadStatusKey(), 0);
			request.putInt(BroadcastKeys.getUploadStatusKey(), 0);

			// Test the upstream and downstream bandwidth
			QuotaWindow quotaWindow =
					new QuotaWindow(NetworkTypeResolver.fromValue(Integer.parseInt(sample.getTestType())));
			// Element 0 is the download target, with a suffix chosen by test type. Element 1 is
			// the upload target.
			String secondaryTarget =
					requestedLogPoints[0] + quotaWindow.getFileSuffix();
			String primaryTarget = requestedLogPoints[1];
			boolean background = NetworkTypeResolver.fromValue(Integer.parseInt(sample.getTestType())) == NetworkTypeResolver.CONTINUOUS_TEST;
			Bundle downstreamResults =
					TransferTester.runDownloadTest(ctx, secondaryTarget,
							Integer.parseInt(sample.getDownloadTimeout()) * 1000,
							background);
			if (downstreamResults == null) {
				// A null download result ends the run before the upload test, returning a bundle
				// flagged as interrupted.
				downstreamResults = createEmptyResultBundle(true, true);
				return downstreamResults;
			}
			Bundle upstreamResults =
					TransferTester.runUploadTest(quotaWindow.getUploadSize(), primaryTarget, ctx,
							Integer.parseInt(sample.getUploadTimeout()) * 1000, background);
			if (upstreamResults == null) {
				upstreamResults = createEmptyResultBundle(true, true);
				return upstreamResults;
			}
			// Store the throughput results in settings
			LoggerSettings.setDownloadThroughput(downstreamResults.getDouble(BroadcastKeys
					.getDownloadThroughputKey()));
			LoggerSettings.setUploadThroughput(upstreamResults.getDouble(BroadcastKeys
					.getUploadThroughputKey()));
			request.putAll(downstreamResults);
			request.putAll(upstreamResults);
			request.putBoolean(BroadcastKeys.getInterruptedKey(), false);
			request.putBoolean(BroadcastKeys.getValidKey(), true);
			// Return the bundle
			return request;
		}
	}
}
