/*
 * Sends microphone audio to the call peer and plays the peer's audio, both as RTP with a PCMU
 * payload over one UDP socket. open picks the local port from the provisioned list and the stored
 * preferences. The constructor starts a sender thread (record) and a receiver thread (play) that
 * share the socket and the running flag. stop clears the flag and closes the socket, which makes a
 * blocked send or receive fail, so both loops end and release their audio objects. Playback reads
 * MediaUtils.ulaw, which MediaUtils.init must already have filled.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The audio of a call: 20 ms PCMU packets (160 samples at 8 kHz) from the microphone to the peer,
 * and the peer's packets to the earpiece.
 */
public class RtpPlayer {
	/**
	 * Static and reset to true by each new player, so a mute never carries over into the next
	 * call; record reads it for every sample.
	 */
	public static boolean micEnabled = true;
	private static final Random random = new Random();
	private final DatagramSocket socket;
	private final InetSocketAddress peer;
	private final Context context;
	/**
	 * volatile, so both threads see the write made by stop without locking.
	 */
	private volatile boolean running = true;

	/**
	 * The local RTP socket: on a port of the provisioned list (a random one in the random modes,
	 * the first in the fixed mode), else on any free port.
	 */
	public static DatagramSocket open(Context context) throws SocketException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> ports = AppConfig.rtpPorts;
		int port = 0;
		// The fixed mode takes precedence over the random modes. With an empty list or no mode
		// set, port 0 lets the system choose. With the list ["10000","10002"] in a random mode,
		// either entry may be picked.
		if (!ports.isEmpty() && prefs.getBoolean(AppConfig.RTP_FIXED_KEY, false)) {
			port = Integer.parseInt(ports.get(0));
		} else if (!ports.isEmpty() && (prefs.getBoolean(AppConfig.RTP_RAND_MOD1_KEY, false)
				|| prefs.getBoolean(AppConfig.RTP_RAND_MOD2_KEY, false))) {
			port = Integer.parseInt(ports.get(random.nextInt(ports.size())));
		}
		// If the chosen port is taken, a free port is used instead of failing the call.
		try {
			return new DatagramSocket(port);
		} catch (SocketException e) {
			return new DatagramSocket();
		}
	}

	public RtpPlayer(DatagramSocket socket, InetSocketAddress peer, Context context) {
		this.socket = socket;
		this.peer = peer;
		this.context = context;
		micEnabled = true;
		new Thread(new Runnable() {
			public void run() {
				record();
			}
		}, "rtp-send").start();
		new Thread(new Runnable() {
			public void run() {
				play();
			}
		}, "rtp-play").start();
	}

	public void stop() {
		running = false;
		socket.close();
	}

	private void record() {
		// The buffer is at least 3200 bytes, which is 200 ms of 16-bit mono audio at 8 kHz (8000 ×
		// 2 × 0.2).
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(3200,
						AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int session = recorder.getAudioSessionId();
		List<AudioEffect> effects = new ArrayList<AudioEffect>();
		// Each effect defaults to on and is added only where the device has it; all effects are
		// tied to the recorder's session.
		if (prefs.getBoolean(SettingsPreferenceActivity.echoPreferenceKey, true) && AcousticEchoCanceler.isAvailable()) {
			effects.add(AcousticEchoCanceler.create(session));
		}
		if (prefs.getBoolean(SettingsPreferenceActivity.noisePreferenceKey, true) && NoiseSuppressor.isAvailable()) {
			effects.add(NoiseSuppressor.create(session));
		}
		if (prefs.getBoolean(SettingsPreferenceActivity.gainPreferenceKey, true) && AutomaticGainControl.isAvailable()) {
			effects.add(AutomaticGainControl.create(session));
		}
		for (AudioEffect effect : effects) {
			effect.setEnabled(true);
		}
		recorder.startRecording();
		short[] pcm = new short[160];
		byte[] packet = new byte[12 + 160];
		packet[0] = (byte) 0x80; // version 2; payload type 0 (PCMU) in packet[1]
		int ssrc = random.nextInt();
		// Each 20 ms packet advances seq by 1 and the timestamp by 160 samples. The header keeps
		// only the low 16 bits of seq, so 65536 is sent as 0.
		for (int seq = 0, time = 0; running; seq++, time += 160) {
			// A short read, such as one after a recorder error, ends the sending.
			if (recorder.read(pcm, 0, 160) < 160) {
				break;
			}
			for (int i = 0; i < 160; i++) {
				// Muting sends silence instead of stopping the packets, so they keep flowing at
				// the same pace.
				int sample = micEnabled ? pcm[i] : 0;
				if (AppConfig.volBoosterOn) {
					// Gain is applied before encoding, and encode clips the magnitude at 32635:
					// 20000 × 2.0 = 40000 is sent as the loudest code.
					sample = (int) (sample * AppConfig.micGain);
				}
				packet[12 + i] = MediaUtils.encode(sample);
			}
			// Writes bytes 2 to 11 in network order: the 16-bit sequence number, the 32-bit
			// timestamp, then the SSRC chosen once per player.
			ByteBuffer.wrap(packet, 2, 10).putShort((short) seq).putInt(time).putInt(ssrc);
			try {
				socket.send(new DatagramPacket(packet, packet.length, peer));
			} catch (IOException e) {
				break;
			}
		}
		recorder.stop();
		recorder.release();
		for (AudioEffect effect : effects) {
			effect.release();
		}
	}

	private void play() {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(3200, AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
		track.play();
		byte[] packet = new byte[2048];
		// AudioTrack.write takes ByteBuffer samples in native byte order.
		ByteBuffer pcm = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder());
		while (running) {
			DatagramPacket received = new DatagramPacket(packet, packet.length);
			try {
				socket.receive(received);
			} catch (IOException e) {
				break;
			}
			// Only payload type 0 is played; the mask drops the marker bit.
			if ((packet[1] & 0x7f) != 0) {
				continue; // not PCMU
			}
			pcm.clear();
			// The payload starts after the 12-byte header and 4 bytes for each CSRC, so a CSRC
			// count of 2 puts it at byte 20. Even a full 2048-byte packet gives at most 2036
			// samples, or 4072 bytes, which fit in the 4096-byte buffer.
			for (int i = 12 + 4 * (packet[0] & 0x0f); i < received.getLength(); i++) {
				int sample = MediaUtils.ulaw[packet[i] & 0xff];
				if (AppConfig.spkBoosterOn) {
					// The value is clipped to the 16-bit range so a large gain saturates instead
					// of wrapping: 20000 × 2.0 becomes 32767.
					sample = (int) Math.max(-32768, Math.min(32767, sample * AppConfig.spkGain));
				}
				pcm.putShort((short) sample);
			}
			pcm.flip();
			// The blocking write paces this loop to the playback rate.
			track.write(pcm, pcm.remaining(), AudioTrack.WRITE_BLOCKING);
		}
		track.stop();
		track.release();
	}
}
