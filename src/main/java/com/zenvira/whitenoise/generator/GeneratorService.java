/*
 * Turns a GeneratorConfig into a generated sound file, plays generated scenes through the shared
 * WhiteNoiseEngine, and maps frequencies to display colors, all through one shared instance.
 * generate marks the service busy and notifies listeners, then queues runGeneration on a Handler
 * bound to the calling thread. runGeneration clamps the config, has GeneratorNative write a
 * working file, moves it to its final name, optionally renders an image, and posts the config back
 * so that ResultHandlerCallback can call onGenerated on every listener. stopSound and playScene
 * share a Timer-driven fade ramp that stopFade resets. Color lookups rebuild the colors and
 * colorStops lists on every call.
 */
package com.zenvira.whitenoise.generator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenvira.library.Log;
import com.zenvira.library.Profiler;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneratorService {

	/**
	 * Lazily created shared instance; only the Context passed on the very first getInstance call
	 * is used, and later contexts are ignored.
	 */
	private static GeneratorService instance = null;
	
	public static synchronized GeneratorService getInstance(Context ctx) {
		if (instance == null) {
			instance = new GeneratorService(ctx);
		}
		return instance;
	}
	
	/**
	 * onBeforeGenerate runs synchronously inside generate, before any work is queued; onGenerated
	 * runs later, when the result message is handled, with the config status set to 0 on success
	 * or -1 on failure.
	 */
	public interface GenerateListener {
		public void onBeforeGenerate(GeneratorService service, GeneratorConfig config);
		public void onGenerated(GeneratorService service, GeneratorConfig config);
	};
	
	/**
	 * Listeners in the order they were added; addListener does not check for duplicates, so a
	 * listener added twice is notified twice.
	 */
	private final ArrayList listeners;
	/**
	 * Six beat bundles in ascending frequency order, as built by initBeatBundles; getBeatBundle
	 * indexes into this order and loadColorRamp uses it as ascending color stops.
	 */
	private final ArrayList beatBundles;
	/**
	 * colors and colorStops are parallel lists, index for index, with stops ascending;
	 * loadColorRamp refills both and throws if their sizes differ.
	 */
	private final ArrayList colors;
	private final ArrayList colorStops;
	private final Context context;
	private final Resources resources;
	private boolean interpolateColors;
	/**
	 * Set by generate and cleared on each return path of runGeneration before the result is
	 * posted, so a second generate call is dropped until then.
	 */
	private boolean busy = false;
	private boolean replaceCurrent = false;
	
	/**
	 * Timer of the fade in progress, or null when none is running; each tick compares itself
	 * against this field.
	 */
	private Timer fadeTimer;
	private long fadeStartTime;
	
	/**
	 * Serializes runGeneration bodies so that two runs never share the working file at the same
	 * time.
	 */
	private final Object lock = new Object();
	
	private class ResultHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj is always the GeneratorConfig put there by postResult.
			GeneratorConfig config = (GeneratorConfig)msg.obj;
			notifyGenerated(config);
			return true;
		}
	}
	
	private GeneratorService(Context ctx) {
		// The engine lookups use the application context, while resources come from the context
		// passed in.
		context = ctx.getApplicationContext();
		resources = ctx.getResources();
		listeners = new ArrayList();
		beatBundles = new ArrayList();
		colors = new ArrayList();
		colorStops = new ArrayList();
		
		interpolateColors = false;
		
		// Bundles are built here so that beat lookups and the binaural color ramp work from the
		// first call.
		initBeatBundles();
	}
	
	/**
	 * Any running fade is cancelled first, then a timer ticks every 16 ms, lowering the engine's
	 * fade factor linearly from getMaxFadeFactor to 0 over duration seconds.
	 */
	private synchronized void startFade(float duration) {
		stopFade();
		
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
		final float maxFade = engine.getMaxFadeFactor();
		
		// Kept in a local so that each tick can tell whether it still belongs to the current fade.
		final Timer timer = new Timer();
		fadeTimer = timer;
		fadeStartTime = System.currentTimeMillis();
		fadeTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				synchronized (GeneratorService.this) {
					// A tick from a timer that is no longer the current fade does nothing.
					if (fadeTimer != timer) return;
					long now = System.currentTimeMillis();
					long difference = now - fadeStartTime;
					float time = (float)difference;
					time /= 1000.0f; // get in seconds
					// With maxFade 1.0 and duration 0.2, after 0.1 s the factor is 1.0 − 0.1/0.2 =
					// 0.5, and it reaches 0 at 0.2 s; the result is then clamped to 0..1.
					float factor = maxFade - (time / duration);
					
					if (factor < 0)
						factor = 0;
					else if (factor > 1)
						factor = 1;
					
					engine.setFadeFactor(factor);
					
					// Once silent, the sound is stopped before stopFade restores the factor to
					// 1.0, so the restored volume does not apply to a playing sound.
					if (factor <= 0) {
						engine.stopSound();
						stopFade();
					}
				}
			}
			
		}, 0, 16);
	}
	
	/**
	 * Cancels any fade timer and always sets the engine fade factor back to 1.0, even when no fade
	 * was running.
	 */
	private synchronized void stopFade() {
		if (fadeTimer != null) {
			fadeTimer.cancel();
			fadeTimer = null;
		}
		fadeStartTime = 0;
		
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
		engine.setFadeFactor(1.0f);
	}
	
	/**
	 * Clamps fields in place: noise color to −6..6, pass filters and plain tones to 20..22000,
	 * binaural tone to 20..1500 and beat to 1..50; configs of any other type are left unchanged.
	 */
	private void clampConfig(GeneratorConfig config) {
		if (config == null) return;
		
		// generator types: 0 = noise, 1 = binaural beat, 2 = tone
		if (config.getType() == 0) {
		
			// clamp noise colors
			if (config.getNoiseColor() > 6) config.setNoiseColor(6);
			else if (config.getNoiseColor() < -6) config.setNoiseColor(-6);
			
			if (config.getLowPass() > 22000) config.setLowPass(22000);
			else if (config.getLowPass() < 20) config.setLowPass(20);
			
			if (config.getHighPass() > 22000) config.setHighPass(22000);
			else if (config.getHighPass() < 20) config.setHighPass(20);
			
		} else if (config.getType() == 2) {
			
			if (config.getTone() > 22000) config.setTone(22000);
			else if (config.getTone() < 20) config.setTone(20);		
			
		} else if (config.getType() == 1) {
			if (config.getTone() > 1500) config.setTone(1500);
			else if (config.getTone() < 20) config.setTone(20);
			
			// Beat values of 1..50 are each covered by exactly one beat bundle, so after clamping
			// findBeatBundle always finds a title.
			if (config.getBeat() > 50) config.setBeat(50);
			else if (config.getBeat() < 1) config.setBeat(1);	
		}
	}
	
	/**
	 * Builds the SoundInfo that names and describes a config; it returns null only for a null
	 * config, and an unknown type yields a SoundInfo carrying only its defaults and the optional
	 * filename.
	 */
	private SoundInfo createSoundInfo(GeneratorConfig config) {
		if (config == null) return null;
		
		SoundInfo info = SoundInfoUtils.createNewSoundInfo(context, "generator");
		
		String fileName = config.getFilename();
		if (fileName != null && fileName.length() > 0) {
			info.filename = fileName;
			info.setData("filename", info.filename);
		}
		
		if (config.getType() == 0) {
			float noiseColor = config.getNoiseColor();
			int lowPass = config.getLowPass();
			int highPass = config.getHighPass();
			
			String colorName = ColorUtils.getNoiseColorString(resources, noiseColor);
			String title = String.format(resources.getString(R.string.generator_noise_title_format), colorName);
			// For example, lowPass 20 and highPass 22000 give the color name followed by "20-22000
			// Hz".
			String description = colorName + " " + lowPass + "-" + highPass + " Hz";
			info.name = title;
			info.description = description;
			info.setData("label", title);
			info.setData("description", description);
			info.setData("generatorType", config.getTypeName());
			info.setData("generatorRawColor", config.getRawColor());
			info.setData("generatorColor", colorName);
			info.setData("generatorLowPass", lowPass);
			info.setData("generatorHighPass", highPass);
			
		} else if (config.getType() == 1) {
			int beatFrequency = config.getBeat();
			int toneFrequency = config.getTone();
			
			// Both strings come from the beat bundle whose range holds the beat, or are "" when
			// none does.
			String beatTitle = getBeatTitle(beatFrequency);
			String beatDescription = getBeatDescription(beatFrequency);
			
			info.name = String.format(resources.getString(R.string.generator_title_beat_format), beatTitle);
			info.description = beatDescription;
			info.setData("label", info.name);
			info.setData("description", info.description);
			info.setData("generatorType", config.getTypeName());
			info.setData("generatorTone", toneFrequency);
			info.setData("generatorBeat", beatFrequency);
			
		} else if (config.getType() == 2) {
			int beatFrequency = config.getTone();

			String beatTitle = String.format(resources.getString(R.string.generator_title_tone_format), beatFrequency);
			String beatDescription = String.format(resources.getString(R.string.generator_tone_tip), beatFrequency);
			
			info.name = beatTitle;
			info.description = beatDescription;
			info.setData("label", info.name);
			info.setData("description", info.description);
			info.setData("generatorType", config.getTypeName());
			info.setData("generatorTone", beatFrequency);
		}
		
		return info;
	}
	
	/**
	 * Returns true only when a config with sounds data is given and SoundInfoUtils produces an
	 * image from the source image named by the sounds data, recolored by the config's color
	 * filter.
	 */
	private boolean generateImage(GeneratorConfig config) {
		if (config == null) return false;
		WNSoundsData sounds = config.getSoundsData();
		if (sounds == null) return false;
		
		String fileName = config.getImageName();
		ColorFilter filter = config.getColorFilter();

		return SoundInfoUtils.generateImageFromImage(context, sounds.filename, fileName, filter) != null;
	}
	
	/**
	 * Uses the ramp from the last loadColorRamp call. In interpolation mode the noise ramp and
	 * frequency 1.5 give stops 0.0 and 3.0, diff 0.5, a color halfway between white and blue.
	 * Otherwise the color of the highest stop at or below the frequency is used, so 1.5 gives
	 * white.
	 */
	private int colorForFrequency(float frequency) {
		if (interpolateColors) {
			if (frequency <= (float)colorStops.get(0)) {
				return ((Integer)colors.get(0)).intValue();		
			} else if (frequency >= (float)colorStops.get(colorStops.size() - 1)) {
				return ((Integer)colors.get(colors.size() - 1)).intValue();
			}
			
			// Frequency is somewhere in the middle...
			int highStop = 0;
			int lowStop = 0;
			// The first stop at or above the frequency is the upper bound; the end checks above
			// guarantee one exists past index 0.
			for (int i = 0; i < colorStops.size(); i++) {
				float colorStop = (float)colorStops.get(i);
				if (colorStop >= frequency) {
					highStop = i;
					lowStop = Math.max(0, i - 1);
					break;
				}
			}
			
			float lowF = (float)colorStops.get(lowStop);
			float highF = (float)colorStops.get(highStop);
			
			// Fraction of the way from the lower stop to the upper one, from 0 to 1.
			float diff = (frequency - lowF) / (highF - lowF);
			int[] lowColor = ColorUtils.getColorValues(((Integer)colors.get(lowStop)).intValue());
			int[] highColor = ColorUtils.getColorValues(((Integer)colors.get(highStop)).intValue());
			float inverDiff = 1.0f - diff;
			// Each channel is blended linearly and truncated to an int.
			int red = (int)((inverDiff * (float)lowColor[0]) + (diff * (float)highColor[0]));
			int green = (int)((inverDiff * (float)lowColor[1]) + (diff * (float)highColor[1]));
			int blue = (int)((inverDiff * (float)lowColor[2]) + (diff * (float)highColor[2]));
			
			return ColorUtils.getColor(red, green, blue);
			
		} else {
		
			// Scans from the highest stop down, so the largest stop not above the frequency wins.
			for (int i = colorStops.size() - 1; i >= 0; i--) {
				float colorStop = (float)colorStops.get(i);
				if (colorStop <= frequency) {
					return ((Integer)colors.get(i)).intValue();
				}
			}
			
			// Reached only when the frequency lies below every stop.
			return ((Integer)colors.get(0)).intValue();
		}
	}
	
	/**
	 * Runs under lock and always ends by posting the config with status 0 or −1, except when the
	 * handler is null, in which case postResult sends nothing.
	 */
	private void runGeneration(GeneratorConfig config, Handler handler) {
		synchronized (lock) {
			clampConfig(config);
		
			String filePath = config.getFilePath();
			if (filePath == null || filePath.length() == 0) {
				Log.e("WhiteNoiseGenerator", "Invalid file path provided in GeneratorConfig.");
				busy = false;
				
				config.setStatus(-1);
				postResult(handler, config);
				return;
			}
			// Ensures a trailing separator, so "/data/sounds" becomes "/data/sounds/" before file
			// names are appended.
			if (filePath.charAt(filePath.length() - 1) != File.separatorChar) {
				filePath += File.separatorChar;
			}
			
			SoundInfo info = createSoundInfo(config);
			String fileName = config.getFilename();
			if (fileName != null && fileName.length() > 0) {
				info.setData("filename", fileName);
			}
			
			String destFilePath = filePath + info.filename + ".wnd";
			// Generation writes to this fixed hidden file; the destination file appears only
			// through the move after the native call reports success.
			String workingFilePath = filePath + ".generator_working.wnd";
			
			Profiler profiler = new Profiler();
			profiler.start("Generate Sound");
			
			boolean result = false;
			if (config.getType() == 0) {
				float noiseColor = config.getNoiseColor();
				int lowPass = config.getLowPass();
				int highPass = config.getHighPass();
				// The float noise color is truncated toward zero, so −2.7 is passed as −2.
				result = GeneratorNative.generateNoise(workingFilePath, config.isPreview(), (int)noiseColor, lowPass, highPass);

			} else if (config.getType() == 2) {
				int tone = config.getTone();
				config.isPreview();
				// A plain tone uses the same frequency for both channels.
				result = GeneratorNative.generateTone(workingFilePath, 2, (float)tone, (float)tone);
			
			} else if (config.getType() == 1) {
				int beat = config.getBeat();
				float leftFreq = (float)config.getTone();
				float rightFreq = leftFreq;
				// The channels are split around the tone by half the beat each: tone 200 and beat
				// 10 give 195 and 205, a 10 difference.
				leftFreq -= (float)beat * 0.5f;
				rightFreq += (float)beat * 0.5f;
				config.isPreview();
				result = GeneratorNative.generateTone(workingFilePath, 2, leftFreq, rightFreq);
			} else {
				Log.e("WhiteNoiseGenerator", "Unknown type in WhiteNoiseGenerator Config: " + config.getType());
			}
			
			

			profiler.stop();
			
			if (result) {
				Log.d("WhiteNoiseGenerator", "Successfully generated sound.");
				// A failed move is reported as status −1 even though generation itself succeeded.
				boolean moveResult = Utils.fileMove(workingFilePath, destFilePath);
				if (moveResult == false) {
					Log.e("WhiteNoiseGenerator", "Failed to move completed file to final path.");
					busy = false;
					config.setStatus(-1);
					postResult(handler, config);
					return;
				}
				config.setStatus(0);
				config.setScene(new SoundScene(info));
				
				// Preview runs skip the image; non-preview runs render it only when an image name
				// is set, and the image result does not change the status.
				if (!config.isPreview()) {
					String filename = config.getImageName();
					if (filename != null && filename.length() > 0) {
						profiler.start("Generate Image");
						boolean imageGenResult = generateImage(config);
						Log.d("WhiteNoiseGenerator", "Sound Image generation result: " + imageGenResult);
						profiler.stop();
					} else {
						Log.e("WhiteNoiseGenerator", "Config requests an image to be generated, but no valid image name was provided.");
					}
				}
				
				// busy is cleared before the message is posted, so a listener's onGenerated may
				// start the next generation.
				busy = false;
				postResult(handler, config);
			} else {
				
				busy = false;
				config.setStatus(-1);
				postResult(handler, config);
			}
		}
	}
	
	/**
	 * Builds six bands with contiguous inclusive ranges 1–3, 4–7, 8–10, 11–13, 14–29 and 30–50, in
	 * ascending order.
	 */
	private void initBeatBundles() {
		Bundle deltaBundle = new Bundle();
		deltaBundle.putString("char", "\u258C");
		deltaBundle.putString("title", resources.getString(R.string.generator_beat_delta_short_title));
		deltaBundle.putString("description", resources.getString(R.string.generator_beat_delta_tip));
		deltaBundle.putInt("color", ColorUtils.getRedBinauralColor());
		deltaBundle.putInt("uicolor", ColorUtils.getRedSoundColor());
		deltaBundle.putInt("minfrequency", 1);
		deltaBundle.putInt("maxfrequency", 3);
		beatBundles.add(deltaBundle);
		
		Bundle thetaBundle = new Bundle();
		thetaBundle.putString("char", "\u258C");
		thetaBundle.putString("title", resources.getString(R.string.generator_beat_theta_short_title));
		thetaBundle.putString("description", resources.getString(R.string.generator_beat_theta_tip));
		thetaBundle.putInt("color", ColorUtils.getOrangeBinauralColor());
		thetaBundle.putInt("uicolor", ColorUtils.getOrangeSoundColor());
		thetaBundle.putInt("minfrequency", 4);
		thetaBundle.putInt("maxfrequency", 7);
		beatBundles.add(thetaBundle);
		
		Bundle muBundle = new Bundle();
		muBundle.putString("char", "\u258C");
		muBundle.putString("title",resources.getString(R.string.generator_beat_mu_short_title));
		muBundle.putString("description", resources.getString(R.string.generator_beat_mu_tip));
		muBundle.putInt("color", ColorUtils.getYellowBinauralColor());
		muBundle.putInt("uicolor", ColorUtils.getYellowSoundColor());
		muBundle.putInt("minfrequency", 8);
		muBundle.putInt("maxfrequency", 10);
		beatBundles.add(muBundle);
		
		Bundle alphaBundle = new Bundle();
		alphaBundle.putString("char", "\u258C");
		alphaBundle.putString("title", resources.getString(R.string.generator_beat_alpha_short_title));
		alphaBundle.putString("description", resources.getString(R.string.generator_beat_alpha_tip));
		alphaBundle.putInt("color", ColorUtils.getGreenBinauralColor());
		alphaBundle.putInt("uicolor", ColorUtils.getGreenSoundColor());
		alphaBundle.putInt("minfrequency", 11);
		alphaBundle.putInt("maxfrequency", 13);
		beatBundles.add(alphaBundle);
		
		Bundle beatBundle = new Bundle();
		beatBundle.putString("char", "\u258C");
		beatBundle.putString("title", resources.getString(R.string.generator_beat_beta_short_title));
		beatBundle.putString("description", resources.getString(R.string.generator_beat_beta_tip));
		beatBundle.putInt("color", ColorUtils.getBlueBinauralColor());
		beatBundle.putInt("uicolor", ColorUtils.getBlueSoundColor());
		beatBundle.putInt("minfrequency", 14);
		beatBundle.putInt("maxfrequency", 29);
		beatBundles.add(beatBundle);
		
		Bundle gammaBundle = new Bundle();
		gammaBundle.putString("char", "\u258C");
		gammaBundle.putString("title", resources.getString(R.string.generator_beat_gamma_short_title));
		gammaBundle.putString("description", resources.getString(R.string.generator_beat_gamma_tip));
		gammaBundle.putInt("color", ColorUtils.getVioletBinauralColor());
		gammaBundle.putInt("uicolor", ColorUtils.getPinkSoundColor());
		gammaBundle.putInt("minfrequency", 30);
		gammaBundle.putInt("maxfrequency", 50);
		beatBundles.add(gammaBundle);
	}

	/**
	 * Replaces the shared ramp with the one for the generator type; types other than 1 and 2 get
	 * the noise ramp.
	 */
	private void loadColorRamp(int generatorType, boolean useUIColor, boolean interpolate) {
		colors.clear();
		colorStops.clear();
		
		interpolateColors = interpolate;
		
		if (generatorType == 2) {
			// Tone
			colors.add(ColorUtils.getRedSoundColor());
			// Tone stops run from 0 to 0.8, so any value above 0.8 gets the last color.
			colorStops.add(0.0f);
			colors.add(ColorUtils.getOrangeSoundColor());
			colorStops.add(0.15f);
			colors.add(ColorUtils.getYellowSoundColor());
			colorStops.add(0.3f);
			colors.add(ColorUtils.getGreenSoundColor());
			colorStops.add(0.45f);
			colors.add(ColorUtils.getBlueSoundColor());
			colorStops.add(0.6f);
			colors.add(ColorUtils.getVioletSoundColor());
			colorStops.add(0.8f);
		} else if (generatorType == 1) {
			// Binaural beat
			for (int i = 0; i < beatBundles.size(); i++) {
				Bundle bundle = (Bundle)beatBundles.get(i);
				// Each bundle's minfrequency becomes a stop, giving 1, 4, 8, 11, 14 and 30; with
				// interpolation, a beat of 6 sits halfway between the theta and alpha-side colors
				// of stops 4 and 8.
				float freq = (float)bundle.getInt("minfrequency");
				int color = bundle.getInt(useUIColor ? "uicolor" : "color");
				
				colors.add(color);
				colorStops.add(freq);
			}
		} else {
			
			// Noise
			colors.add(ColorUtils.getBrownSoundColor());
			// Noise stops follow the clamped noise color range, −6 to 6 in steps of 3.
			colorStops.add(-6.0f);
			colors.add(ColorUtils.getPinkSoundColor());
			colorStops.add(-3.0f);
			colors.add(ColorUtils.getWhiteSoundColor());
			colorStops.add(0.0f);
			colors.add(ColorUtils.getBlueSoundColor());
			colorStops.add(3.0f);
			colors.add(ColorUtils.getVioletSoundColor());
			colorStops.add(6.0f);
			
		}
		
		if (colorStops.size() != colors.size()) {
			throw new IllegalArgumentException(String.format(Locale.US, "Number of color values (%d) does not match number of color ranges (%d).", colors.size(), colorStops.size()));
		}
	}
	
	/**
	 * Null entries are skipped, though addListener never stores null.
	 */
	private void notifyBeforeGenerate(GeneratorConfig config) {
		for (int i = 0; i < listeners.size(); i++) {
			GenerateListener listener = (GenerateListener)listeners.get(i);
			if (listener != null) {
				listener.onBeforeGenerate(this, config);
			}
		}
	}
	
	private void notifyGenerated(GeneratorConfig config) {
		for (int i = 0; i < listeners.size(); i++) {
			GenerateListener listener = (GenerateListener)listeners.get(i);
			if (listener != null) {
				listener.onGenerated(this, config);
			}
		}
	}
	
	/**
	 * The message goes back to the handler that ran the generation, where ResultHandlerCallback
	 * passes the config to notifyGenerated.
	 */
	private void postResult(Handler handler, GeneratorConfig config) {
		if (handler == null || config == null) return;
		
		Message message = handler.obtainMessage();
		message.obj = config;
		handler.sendMessage(message);
	}
	
	/**
	 * Does nothing unless the engine is playing; with fading, the sound stops after a 0.2 s ramp
	 * instead of at once.
	 */
	public void stopSound(boolean shouldFade) {
		if (isPlaying()) {
			if (shouldFade) {
				startFade(0.2f);
			} else {
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
				engine.stopSound();
			}
		}
	}
	
	public void addListener(GenerateListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	/**
	 * A null config or a busy service makes this return without notifying anyone.
	 */
	public void generate(GeneratorConfig config) {
		if (config == null) return;
		
		if (busy) {
			Log.d("WhiteNoiseGenerator", "Ignoring generate request, already busy.");
			return;
		}
		busy = true;
		
		notifyBeforeGenerate(config);
		
		// The Handler binds to the calling thread's Looper, and runGeneration is posted to that
		// same Handler, so generate returns at once while the generation itself runs later on that
		// thread's message loop.
		final Handler resultHandler = new Handler(new ResultHandlerCallback());
		final GeneratorService service = this;
		resultHandler.post(() -> service.runGeneration(config, resultHandler));

	}
	
	/**
	 * Index into the six bands in ascending order; out-of-range indexes return null.
	 */
	public Bundle getBeatBundle(int type) {
		if (type >= 0 && type < beatBundles.size()) {
			return (Bundle)beatBundles.get(type);
		}
		return null;
	}
	
	public int getBeatCount() {
		return beatBundles.size();
	}
	
	/**
	 * Ranges are inclusive and the first matching bundle is returned; beats outside 1..50 give
	 * null.
	 */
	public Bundle findBeatBundle(int beatFrequency) {
		for (int i = 0; i < beatBundles.size(); i++) {
			Bundle bundle = (Bundle)beatBundles.get(i);
			int maxF = bundle.getInt("maxfrequency");
			int minF = bundle.getInt("minfrequency");
			
			if (beatFrequency <= maxF && beatFrequency >= minF) {
				return bundle;
			} 
		}
		
		return null;
	}
	
	public String getBeatDescription(int beatFrequency) {
		Bundle bundle = findBeatBundle(beatFrequency);	
		if (bundle == null) return "";
		return bundle.getString("description");
	}
	
	public String getBeatTitle(int beatFrequency) {
		Bundle bundle = findBeatBundle(beatFrequency);
		if (bundle == null) return "";
		return bundle.getString("title");
	}
	
	/**
	 * Each call rebuilds the shared ramp with interpolation on; the binaural variant takes the
	 * "color" key and getSoundUiColor takes "uicolor" for beat bundles.
	 */
	public int getBinauralColor(int generatorType, float frequency) {
		loadColorRamp(generatorType, false, true);
		return colorForFrequency(frequency);
	}
	
	public int getSoundUiColor(int generatorType, float frequency) {
		loadColorRamp(generatorType, true, true);
		return colorForFrequency(frequency);
	}
	
	public boolean isPlaying() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
		return engine.isPlaying();
	}

	/**
	 * stopFade comes first so that a running fade can no longer stop the new sound and the fade
	 * factor is back at 1.0.
	 */
	public void playScene(GeneratorConfig config) {
		stopFade();
		
		SoundInfo info = createSoundInfo(config);
		if (info != null) {
			SoundScene scene = new SoundScene(info);
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
			// In replace mode the play item's group is emptied and given only the new scene before
			// playback restarts; otherwise the engine is handed the scene through playSoundScene.
			if (replaceCurrent) {				
				ScenePlay play = engine.getPlayItem();
				play.group().removeAll();
				play.group().add(scene);
				play.set(scene);
				engine.playSound();
			} else {
				engine.playSoundScene(scene, false);
			}
		}
	}

	/**
	 * Returns true only when the listener was found and removed; with duplicates, only one entry
	 * is removed.
	 */
	public boolean removeListener(GenerateListener listener) {
		if (listener != null) {
			return listeners.remove(listener);
		} else {
			return false;
		}
	}
	
	/**
	 * Chooses how the next playScene hands its scene to the engine.
	 */
	public void setReplaceCurrent(boolean replaceCurrent) {
		this.replaceCurrent = replaceCurrent;
	}
}
