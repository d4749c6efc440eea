package com.zenvira.whitenoise.generator;

import android.graphics.ColorFilter;

import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

/**
 * One generator request. The fragments fill in the type and its sound values, GeneratorService
 * clamps them, writes the sound file and fills in the status and the resulting scene.
 * Types: 0 = noise, 1 = binaural beat, 2 = tone.
 */
public class GeneratorConfig {

    private final int type;
    private boolean preview = false;
    private String directory;
    private String fileName;

    private float noiseColor;
    private int lowPass;
    private int highPass;
    private int tone;
    private int beat;

    private int color;
    private ColorFilter colorFilter;
    private String imageName;
    private boolean replaceCurrent = false;

    private int status = 0;
    private SoundScene scene;

    public GeneratorConfig(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        if (type == 0) return "noise";
        if (type == 1) return "binaural";
        if (type == 2) return "tone";
        return "";
    }

    public boolean isValid() {
        return type >= 0 && type <= 2;
    }

    // Preview requests are the ones generated to be played
    public boolean isPreview() {
        return preview;
    }

    public boolean shouldPlay() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    // Directory the sound file is written to
    public void setDataDir(String directory) {
        this.directory = directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFilePath() {
        return directory;
    }

    // Sound file name without the .wnd extension
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilename() {
        return fileName;
    }

    // Noise colour as a gain from -6 (brown) to +6 (violet)
    public void setGain(float gain) {
        this.noiseColor = gain;
    }

    public void setNoiseColor(float noiseColor) {
        this.noiseColor = noiseColor;
    }

    public float getNoiseColor() {
        return noiseColor;
    }

    public float getRawColor() {
        return noiseColor;
    }

    public void setLowCut(int lowPass) {
        this.lowPass = lowPass;
    }

    public void setLowPass(int lowPass) {
        this.lowPass = lowPass;
    }

    public int getLowPass() {
        return lowPass;
    }

    public void setHighCut(int highPass) {
        this.highPass = highPass;
    }

    public void setHighPass(int highPass) {
        this.highPass = highPass;
    }

    public int getHighPass() {
        return highPass;
    }

    // Tone frequency, or the base frequency of a binaural beat
    public void setFrequency(int tone) {
        this.tone = tone;
    }

    public void setBaseFrequency(int tone) {
        this.tone = tone;
    }

    public void setTone(int tone) {
        this.tone = tone;
    }

    public int getTone() {
        return tone;
    }

    public void setBinauralBeat(int beat) {
        this.beat = beat;
    }

    public void setBeat(int beat) {
        this.beat = beat;
    }

    public int getBeat() {
        return beat;
    }

    // Line colour shown for the sound
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    // Tint applied to the sound's image
    public void setTintFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    // Name of the sound asset image the generated image is made from
    public void setTag(String imageName) {
        this.imageName = imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setReplaceCurrent(boolean replaceCurrent) {
        this.replaceCurrent = replaceCurrent;
    }

    public void setFadeIn(boolean replaceCurrent) {
        this.replaceCurrent = replaceCurrent;
    }

    // Result: 0 = success, -1 = failed
    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return status;
    }

    public int getStatus() {
        return status;
    }

    public void setScene(SoundScene scene) {
        this.scene = scene;
    }

    public SoundScene getScene() {
        return scene;
    }

    public SoundScene getOutput() {
        return scene;
    }

    public WNSoundsData getSoundsData() {
        return scene;
    }
}
