package media;

/**
 * Settings of a sound or video file: its file path name, sound volume, start and stop time as fractions of the
 * duration and whether it is played as an audio clip.
 * By default the whole file is played at full volume.
 */
public class SoundVideoSettings {

	protected String filePathName;
	protected float soundVolume;		//Multiplier of the volume, from 0.0 to 1.0
	protected float startTime;			//Fraction of the duration, from 0.0 to 1.0
	protected float stopTime;			//Fraction of the duration, from 0.0 to 1.0
	protected boolean playAsClip;

	public SoundVideoSettings(String filePathName) {

		this.filePathName = filePathName;
		this.soundVolume = 1.0F;
		this.startTime = 0.0F;
		this.stopTime = 1.0F;
		this.playAsClip = false;
	}

	public String getFilePathName() {return filePathName;}
	public float getSoundVolume() {return soundVolume;}
	public void setSoundVolume(float soundVolume) {this.soundVolume = soundVolume;}
	public float getStartTime() {return startTime;}
	public void setStartTime(float startTime) {this.startTime = startTime;}
	public float getStopTime() {return stopTime;}
	public void setStopTime(float stopTime) {this.stopTime = stopTime;}
	public boolean isPlayAsClip() {return playAsClip;}
	public void setPlayAsClip(boolean playAsClip) {this.playAsClip = playAsClip;}

} //End class SoundVideoSettings
