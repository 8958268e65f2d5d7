package media;

import appGui.ApplicationGui;

import core.AbstractGui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

/**
 * Application Panel that takes care of playing or showing sounds and videos with the JavaFX media classes, managing a 
 * JFXPanel with a JavaFX scene to display and control the content of that media.
 * Sounds can be played either with a MediaPlayer or as an AudioClip.
 *  
 * GIF animation is not an audio or video format but it is supported, although clip mode, volume sound operations and
 * start or stop time settings will not affect it.  
 */
public class SoundVideoPanel extends ImagePanel {
	
	//Enum interaction constants
	public static final String UNKNOWN_TEXT = "Unknown";
	public static final String READY_TEXT = "Ready";
	public static final String PLAYING_TEXT = "Playing";
	public static final String PAUSED_TEXT = "Paused";
	public static final String STOPPED_TEXT = "Stopped";
	public static final String ENDED_TEXT = "Ended";
	public static final String STALLED_TEXT = "Stalled";
	public static final String MEDIA_ERROR_TEXT = "Error";
	
	protected SoundVideoSettings soundVideoSettings;
	protected MediaPanel mediaPanel;
	protected JFXPanel jFXPanel;
	protected float duration;			//Duration of current media file in seconds
	protected int mediaWidth;
	protected int mediaHeight;
	protected Media media;
	protected MediaPlayer mediaPlayer;
	protected MediaView mediaView;
	protected AudioClip audioClip;
	protected boolean mediaOK;			//True once the media player is ready to play
	protected SoundVideoStatus status;
	protected boolean autoHidePanel;
	protected boolean mute;
	protected float currentTimeSeconds;	//Floating point precision for currentTime both when playing as a media clip or as an audioclip
	protected Thread currentTimeSecondsThread;
	protected int currentTimeSecondsThreadCounter;
	protected boolean stopRequested;
	protected boolean soundVolumeIsFading;
	protected int currentVolumeInFading;
	
	ApplicationGui applicationGui;
	
	protected GifAnimation gifAnimation;
	boolean isGif;

	//Enum interaction
	/**
	 * Statuses enumeration about the MediaPlayer status of a sound or video file.
	 */
	public enum SoundVideoStatus {

		UNKNOWN (UNKNOWN_TEXT, 0),
		READY (READY_TEXT, 1),
		PLAYING (PLAYING_TEXT, 2),
		PAUSED (PAUSED_TEXT, 3),
		STOPPED (STOPPED_TEXT, 4),
		ENDED (ENDED_TEXT, 5),
		STALLED (STALLED_TEXT, 6),
		MEDIA_ERROR (MEDIA_ERROR_TEXT, 7);

		private String enumStatus;
		private int statusNumber;

		SoundVideoStatus(String status, int statusNum) {

			this.enumStatus = status;
			this.statusNumber = statusNum;

		}

		public int getStatusNumber(){

			return this.statusNumber;
		}

		public String toString(){

			return enumStatus;
		}

	} //End Enum statuses


	/**
	 * SoundVideoPanel creation. 
	 * The media file is taken from the given settings (it can be accessed by the methods getsoundVideoSettings()
	 * and getFilePathName()). GIF files are shown as animations, other files are loaded into a JavaFX MediaPlayer.
	 */
	public SoundVideoPanel(SoundVideoSettings initialSoundVideoSettings, int initialWidth, int initialHeight, MediaPanel mPanel, boolean autoHide, ApplicationGui applicationGui) {

		super(null, "Audio only", initialWidth, initialHeight, true, mPanel);
		this.applicationGui = applicationGui;

		mediaPanel = mPanel;
		this.soundVideoSettings = initialSoundVideoSettings;
		this.autoHidePanel = autoHide;
		this.mute = false;
		this.soundVolumeIsFading = false;
		this.status = SoundVideoStatus.UNKNOWN;

		this.currentTimeSecondsThread = null;
		this.currentTimeSecondsThreadCounter = 0;

		this.mediaOK = false;
		this.mediaView = null;

		this.gifAnimation = null;
		
		// Creating a JFXPanel starts the JavaFX runtime. The Platform.runLater() calls below
		// depend on it.
		jFXPanel = new JFXPanel();
		jFXPanel.setOpaque(false);
		add(jFXPanel, BorderLayout.CENTER);

		this.addComponentListener(new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent e) {

				// Fit sizes are JavaFX properties, so they are changed on the JavaFX thread.
				Platform.runLater(() -> {

					jFXPanel.setPreferredSize(new Dimension(width, height));
					jFXPanel.setBounds(0, 0, width, height);
					if (mediaView != null) {

						mediaView.setFitWidth(width);
						mediaView.setFitHeight(height);
					} else if (gifAnimation != null) {
						ImageView imageView = gifAnimation.getView();
						if (imageView != null) {

							imageView.setFitWidth(width);
							imageView.setFitHeight(height);
						}
					}
				});

			}

		});

		//Keeps the JavaFX runtime alive when its last window is closed
		Platform.setImplicitExit(false); 

		String fName = getFilePathName();
		if (fName == null) {
			
			return;
		}
		// GIF files are recognised only by their extension, in any letter case.
		isGif = fName.toLowerCase().endsWith(".gif");
		if (isGif) {

			if (!Files.exists(Paths.get(fName))) {
				
				showErrorMessage(true, "ERROR: File \"" + fName + "\" could not be found.");
				return;
			}
			showImageFile(fName, null);
			Platform.runLater(() -> {

				Group root = new Group();
				Scene scene = new Scene(root, initialWidth, initialHeight, Color.TRANSPARENT);

				setStatus(SoundVideoStatus.UNKNOWN);

				gifAnimation = new GifAnimation(soundVideoSettings.getFilePathName(), initialWidth, initialHeight, this);

				if (!gifAnimation.isError()) {

					// The animation length is converted from milliseconds to seconds, for example
					// 2500 ms gives 2.5 s.
					duration = gifAnimation.getDurationMillis() / 1000F;

					setStatus(SoundVideoStatus.READY);

					(((Group) scene.getRoot()).getChildren()).add(gifAnimation.getView());
					jFXPanel.setScene(scene);

					// The panel is hidden only after the animation has loaded. A failed load
					// leaves it visible.
					if (autoHidePanel) {

						SwingUtilities.invokeLater(() -> setVisible(false));
					}
				} else {

					setStatus(SoundVideoStatus.MEDIA_ERROR);
					showErrorMessage(true, "ERROR when opening file \"" + fName + "\"");
				}
			});
			
			return;
		}
		Platform.runLater(() -> {

			try {

				Group root = new Group();
				Scene scene = new Scene(root, initialWidth, initialHeight, Color.TRANSPARENT);
				mediaView = new MediaView();

				mediaView.setSmooth(true);
				mediaView.setPreserveRatio(false);
				mediaView.setFitHeight(initialHeight);
				mediaView.setFitWidth(initialWidth);

				(((Group) scene.getRoot()).getChildren()).add(mediaView);
				jFXPanel.setScene(scene);
	
				//To have a double click action executed in the MediaPanel JavaFX scene 
				scene.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
					@Override 
					public void handle(MouseEvent mouseEvent) {

						if(mouseEvent.getClickCount() == 2) {
							mediaPanel.executeDoubleClickAction();
						}
					}
				});
	
				//Creates the media, the player and, when playing as a clip, the audio clip
				initializePlayer(true);

			} catch (MediaException exception){

				// With no view, createNewMediaPlayer() returns without building a player.
				mediaView = null;
				showErrorMessage(false, "ERROR when creating a view for file \"" + getFilePathName() + "\" " + getErrorMessage(exception));
			}

		});
	} //End constructor SoundVideoPanel


	/**
	 * Creates the Media object for the selected file, the MediaPlayer linked to the MediaView and, when playing as a clip,
	 * the AudioClip. 
	 * Errors are reported with showErrorMessage(), which only shows a dialog when this is not the first initialization.
	 */
	public void initializePlayer(boolean firstInitialization) {
		
		// All media state is cleared first, so a failed initialization leaves the panel not ready
		// with zero duration and size.
		mediaOK = false;
		
		duration = 0.0F;
		mediaWidth = 0;
		mediaHeight = 0;

		media = null;
		mediaPlayer = null;
		audioClip = null;
		
		String fName = getFilePathName();
		if (fName == null) {
			
			return;
		}
		if (!Files.exists(Paths.get(fName))) {
			
			showErrorMessage(firstInitialization, "ERROR: File \"" + fName + "\" could not be found.");
			return;
		}
		// Media and AudioClip take a URI string, not a plain file path.
		String resourceURIFormat = new File(fName).toURI().toString();
		try{

			media = new Media(resourceURIFormat);

			//Errors of the media source are reported through the Media error handler
			media.setOnError(() -> {

				mediaOK = false;

				// The error arrives asynchronously, so mediaOK is reset here as well.
				showErrorMessage(firstInitialization, "ERROR when opening file \"" + fName + "\" " + getErrorMessage(media.getError()));

			});

		} catch (MediaException exception){

			showErrorMessage(firstInitialization, "ERROR when opening file \"" + fName + "\" " + getErrorMessage(exception));			
			return;
		}

		// mediaOK stays false until the onReady handler runs. Until then every setter only asks
		// for a new initialization.
		createNewMediaPlayer(firstInitialization);	//mediaOK is set to true when the player gets ready

		if (soundVideoSettings.isPlayAsClip()){

			audioClip = new AudioClip(resourceURIFormat);
		}

	} //End method initializePlayer

	/**
	 * Same routine as the former but executed again in a JavaFX runLater() method.
	 */
	public void initializePlayerAgain() {

		Platform.runLater(() -> {

			initializePlayer(false);

		});

	} //End method initializePlayerAgain


	/**
	 * Media player creation, linking it to the MediaView and setting its handlers for error, ready, playing, paused, 
	 * stopped, end of media and halted events.
	 * When the player halts a new one is created.
	 * Note that this code is only called in JavaFX runLater() methods.
	 */
	private void createNewMediaPlayer (boolean firstInitialization) {
		
		try {

			//In case the file is not a GIF but still cannot be played
			if (media == null || mediaView == null) {
				
				return;
			}
			mediaPlayer = new MediaPlayer(media);
			mediaView.setMediaPlayer(mediaPlayer);

			mediaPlayer.setOnError(() -> {

				setStatus(SoundVideoStatus.MEDIA_ERROR);
				
				showErrorMessage(firstInitialization, "ERROR when opening or playing file \"" + getFilePathName() + "\" " + getErrorMessage(mediaPlayer.getError()));
			});
			mediaPlayer.setOnReady(() -> {

				mediaOK = true;
				duration = (float) media.getDuration().toSeconds();
				mediaWidth = media.getWidth();
				mediaHeight = media.getHeight();

				if (autoHidePanel) {

					SwingUtilities.invokeLater(() -> setVisible(false));
				}
				if (isAudioOnly()) {

					SwingUtilities.invokeLater(() -> setBorder(BorderFactory.createLineBorder(java.awt.Color.BLACK)));
				}
				setStatus(SoundVideoStatus.READY);

			});
			mediaPlayer.setOnPlaying(() -> {

				// The player resumes from its own position. Seeking to currentTimeSeconds and
				// reapplying the stop time and volume makes the stored settings win on every
				// start. A running fade sets the volume itself.
				mediaPlayer.seek(Duration.seconds(getCurrentTimeSeconds()));
				mediaPlayer.setStopTime(Duration.seconds(getStopTimeSeconds()));
				if (!soundVolumeIsFading) {

					mediaPlayer.setVolume(getSoundVolume());
				}

				setStatus(SoundVideoStatus.PLAYING);
			});
			mediaPlayer.setOnPaused(() -> {

				setStatus(SoundVideoStatus.PAUSED);

			});
			mediaPlayer.setOnStopped(() -> {

				if (autoHidePanel) {

					SwingUtilities.invokeLater(() -> setVisible(false));
				}
				setStatus(SoundVideoStatus.STOPPED);

			});
			mediaPlayer.setOnEndOfMedia(() -> {
				// End of media fires once per cycle, so finishing waits for the last cycle. With
				// INDEFINITE (-1) the current count never matches, and onFinishPlaying() is never
				// called.
				if (mediaPlayer.getCurrentCount() == mediaPlayer.getCycleCount()) {
					onFinishPlaying();
				}
			});
			// A halted player cannot be reused, so a new one is built on the same Media. Passing
			// false makes later errors show a dialog.
			mediaPlayer.setOnHalted(() -> {

				setStatus(SoundVideoStatus.MEDIA_ERROR);
				
				createNewMediaPlayer(false);
			});

		} catch (MediaException exception){

			showErrorMessage(firstInitialization, "ERROR when opening or playing file \"" + getFilePathName() + "\" " + getErrorMessage(exception));
		}

	} //End method createNewMediaPlayer


	/**
	 * Returns the media settings associated with this SoundVideoPanel, as an object of type SoundVideoSettings.
	 * 
	 * @return the SoundVideoSettings associated with this SoundVideoPanel 
	 */
	public SoundVideoSettings getsoundVideoSettings(){

		return soundVideoSettings;
	}

	
	/**
	 * Returns whether this SoundVideoPanel is playing GIF animations.
	 * 
	 * @return true if it is a GIF animation, false otherwise
	 */
	public boolean isGif() {
	
		return isGif;
	}
	
	/**
	 * Returns whether this SoundVideoPanel is currently using a file without video stream or with video stream of 
	 * zero width or height.
	 * The media size is only known once the MediaPlayer is ready. 
	 * 
	 * @return true if it is an audio file, false otherwise 
	 */
	public boolean isAudioOnly(){

		// Before the player is ready, the size is 0, so any media counts as audio only.
		return (getMediaWidth() == 0 || getMediaHeight() == 0);
	}

	
	/**
	 * Returns the file path of the file used in this SoundVideoPanel, taken from soundVideoSettings.getFilePathName(). 
	 * 
	 * @return a String with the file path of the file played
	 */
	public String getFilePathName(){

		return soundVideoSettings.getFilePathName();
	}

	
	/**
	 * Returns the MediaPanel associated with this SoundVideoPanel. 
	 * 
	 * @return the MediaPanel associated with this SoundVideoPanel 
	 */
	public MediaPanel getMediaPanel() {
		
		return mediaPanel;
	}
	
	
	/**
	 * Returns the sound volume of the SoundVideoPanel as a multiplier of the volume (0 for GIF animations). 
	 * 
	 * @return the volume value, a number in the range 0.0 to 1.0 
	 */
	public float getSoundVolume(){
		
		// GIF animations have no sound, so they always report volume 0.
		return isGif ? 0F : soundVideoSettings.getSoundVolume();
	}
	

	/**
	 * Sets the sound volume of the SoundVideoPanel as a multiplier of the volume and applies it to the audio clip or 
	 * the media player when playing. 
	 * If the media is not ready the player is initialized again instead.
	 * 
	 * @param soundVol the new volume value according to a range between 0.0 to 1.0
	 */
	public void setSoundVolume(float soundVol){

		if (isGif) {
			
			return;
		}
		// The new volume is stored only once the media is ready. Otherwise it is dropped and a new
		// initialization is requested.
		if (mediaOK){

			soundVideoSettings.setSoundVolume(soundVol);

			// When not playing, the volume is only stored. The onPlaying handler applies it at the
			// next start.
			if (this.status == SoundVideoStatus.PLAYING){

				Platform.runLater(() -> {

					if (isPlayAsClip()){

						audioClip.setVolume(soundVol);

					}else{

						mediaPlayer.setVolume(soundVol);

					}
				});
			}
		} else {

			initializePlayerAgain();
		}
	}


	/**
	 * Returns the current mute value (true if the SoundVideoPanel is muted, false if it is not).
	 * 
	 * @return true if muted, false otherwise 
	 */
	public boolean isMute() {

		return isGif ? false : mute;

	}
	
	
	/**
	 * Sets a new mute value (true to mute the media volume, false to restore it).
	 * If the media is not ready the player is initialized again instead.
	 *  
	 * @param mute true for muting the sound volume, false otherwise
	 */
 	public void setMute(boolean mute) {

 		if (isGif) {
			
			return;
		}
		if (mediaOK){

			this.mute = mute;

			Platform.runLater(() -> mediaPlayer.setMute(mute));
		} else {

			initializePlayerAgain();
		}
	}


	/**
	 * Returns the width of the media source in pixels.
	 * This method will return zero value until the media source has been loaded. 
	 */
	public int getMediaWidth() {

		return isGif ? getWidth() : mediaWidth;
	}


	/**
	 * Returns the height of the media source in pixels.
	 * This method will return zero value until the media source has been loaded. 
	 */
	public int getMediaHeight() {

		return isGif ? getHeight() : mediaHeight;
	}


	/**
	 * Returns the total duration of the media in seconds, as a floating point value. 
	 * 
	 * @return the total duration of the media in seconds 
	 */
	public float getDuration() {

		return this.duration;
	}
	
	
	/**
	 * Returns the current playing or stopped offset in time in seconds, as updated by the thread started 
	 * in startcurrentTimeSecondsThread(). 
	 * 
	 * @return the current time in seconds for the media being played 
	 */
	public float getCurrentTimeSeconds() {

		return this.currentTimeSeconds;
	}
	
	
	/**
	 * Sets a new value for the current playing offset in time of the media in seconds.
	 * 
	 * @param newCurrentTimeSeconds the new current time value in seconds
	 */
	public void setCurrentTimeSeconds(float newCurrentTimeSeconds) {
		
		this.currentTimeSeconds = newCurrentTimeSeconds;
	}


	/**
	 * Returns the offset in time in the media at which playback begins as a fraction of the duration between 0.0 and 1.0,
	 * taken from the media settings (0 for GIF animations). 
	 * 
	 * @return the starting time of the current media 
	 */
	public float getStartTime() {

		return isGif ? 0F : soundVideoSettings.getStartTime();
	}


	/**
	 * Returns the offset in time in the media at which playback begins in seconds. 
	 * 
	 * @return the starting time of the current media in seconds
	 */
	public float getStartTimeSeconds(){

		// The fraction is scaled by the duration, for example 0.25 of 120 s gives 30 s. This is 0
		// until the duration is known.
		return duration * getStartTime();

	}
	
	
	/**
	 * Sets the offset in time in the media at which playback begins as a fraction of the duration between 0.0 and 1.0.
	 */
	public void setStartTime(float startT) {

		this.soundVideoSettings.setStartTime(startT);
	}


	/**
	 * Returns the offset in time in the media at which playback stops as a fraction of the duration between
	 * 0.0 and 1.0, taken from the media settings.
	 * 
	 * @return the stopping time of the current media  
	 */
	public float getStopTime() {

		return soundVideoSettings.getStopTime();

	}


	/**
	 * Returns the offset in time in the media at which playback stops in seconds. 
	 * 
	 * @return the stopping time of the current media in seconds
	 */
	public float getStopTimeSeconds(){

		return duration * getStopTime();
	}
	
	
	/**
	 * Sets the offset in time in the media at which playback stops, as a fraction of the duration. 
	 */
	public void setStopTime(float stopT){

		if (this.isGif) {
			
			return;
		}
		if (mediaOK){

			soundVideoSettings.setStopTime(stopT);
		
			Platform.runLater(() -> {

				// The stop time is scaled by the duration, for example 0.5 of 120 s stops at 60 s.
				mediaPlayer.setStopTime(Duration.seconds(duration * stopT));

			});

		} else{

			initializePlayerAgain();
		}
	}
	
	 
	/**
	 * Gets the number of times that playback is requested to occur before ending the media file, 
	 * queried on the JavaFX thread.
	 * 
	 * @return the number of times playback is repeated, or 0 to indicate that playback is repeated endlessly 
	 */
	public int getCycleCount(){

		if (isGif) {
			
			if (gifAnimation != null) {

				// The query runs on the JavaFX thread while the caller blocks in get(). This
				// method must therefore not be called from the JavaFX application thread.
				// INDEFINITE is reported as 0, and a failed query reports 1.
				FutureTask<Integer> query = new FutureTask<>(() -> gifAnimation.getCycleCount() == Animation.INDEFINITE ? 0 : gifAnimation.getCycleCount());
				Platform.runLater(query);
				try {
				
					return query.get();
				} catch (InterruptedException | ExecutionException e) {
					
					return 1;
				}
			}
			return 1;
		}
		if (mediaOK){

			
			// Same blocking query as for GIFs. The caller waits for the JavaFX thread to answer.
			FutureTask<Integer> query = new FutureTask<>(() -> mediaPlayer.getCycleCount() == MediaPlayer.INDEFINITE ? 0 : mediaPlayer.getCycleCount());
			Platform.runLater(query);
			try {
			
				return query.get();
			} catch (InterruptedException | ExecutionException e) {
				
				return 1;
			}
		}
		initializePlayerAgain();		
		return 1;
	}

	
	/**
	 * Sets the number of times that playback is requested to occur before ending the media file.
	 * 
	 * @param cycleCount the cycle count, 0 meaning endless repetition
	 */
	public void setCycleCount(int cycleCount){

		if (isGif) {
			
			if (gifAnimation != null) {
				
				// 0 is mapped to INDEFINITE, the inverse of getCycleCount().
				Platform.runLater(() -> gifAnimation.setCycleCount(cycleCount == 0 ? Animation.INDEFINITE : cycleCount));
			}
			return;
		}
		if (mediaOK){

			Platform.runLater(() -> {

				// 0 is mapped to INDEFINITE, the inverse of getCycleCount().
				mediaPlayer.setCycleCount(cycleCount == 0 ? MediaPlayer.INDEFINITE : cycleCount);

			});
		} else {

			initializePlayerAgain();
		}
	}

	
	/**
	 * Returns whether the media is played as an audio clip or as a media file.
	 * 
	 * @return true if it is played as an audio clip, false otherwise
	 */
	public boolean isPlayAsClip() {

		return isGif ? false : soundVideoSettings.isPlayAsClip();
	}

	
	/**
	 * Sets whether the media must be played as an audio clip or not, creating the audio clip if needed.
	 * 
	 * @param clip true if it must be played as an audio clip, false otherwise 
	 */
	public void setPlayAsClip(boolean clip) {

		if (isGif) {
			
			return;
		}
		if (this.mediaOK){

			soundVideoSettings.setPlayAsClip(clip);

			// The clip is created only once, and on the JavaFX thread. An existing clip is kept
			// when clip mode is switched off.
			if (audioClip == null){

				String resourceURIFormat = new File(getFilePathName()).toURI().toString();
				Platform.runLater(() -> {

					audioClip = new AudioClip(resourceURIFormat);

				});
			}
		} else {

			initializePlayerAgain();
		}
	}



	/**
	 * Creates and starts the daemon thread that advances the current time in seconds every 100 ms until the stop time
	 * (or the duration when playing as a clip) is reached, calling onCurrentTimeSecondsUpdate() at each step.
	 * The thread can be terminated with haltCurrentTimeSecondsThread(), which interrupts it.
	 */
	public void startcurrentTimeSecondsThread(){
		
		//Only one instance of the currentTimeSecondsThread is kept running
		if (currentTimeSecondsThreadCounter > 0){

			return;
		}
		// The counter is raised before the thread exists and lowered only when the thread body
		// ends. A halted thread therefore blocks a new one until it has actually finished.
		currentTimeSecondsThreadCounter++;

		currentTimeSecondsThread = new Thread(() -> {
			
			try{

				// The loop stops at the duration in clip mode and at the stop time otherwise. It
				// also stops as soon as the counter is no longer 1. Each pass adds 0.1 s after
				// sleeping 100 ms, so the time is an estimate kept apart from the player's own
				// clock.
				while (currentTimeSeconds < (isPlayAsClip() ? duration : getStopTimeSeconds())
						&& currentTimeSecondsThreadCounter == 1){

		    		Thread.sleep(100);

					currentTimeSeconds += 0.1;
					onCurrentTimeSecondsUpdate(currentTimeSeconds);
				}
				if (isPlayAsClip() && audioClip != null){

					//The audio clip has no status handlers, so its end is marked here
					setStatus(SoundVideoStatus.READY);
				}
				// On a normal end, the time is pinned to the end point so that rounding in the 0.1
				// s steps cannot leave it short.
				currentTimeSeconds = (isPlayAsClip() ? duration : getStopTimeSeconds());

			}catch(InterruptedException ex){

				// An interrupt comes from haltCurrentTimeSecondsThread(). The stopRequested flag
				// decides whether the time is kept (pause) or moved back to the start (stop).
				currentTimeSecondsThread = null;

				//When stopped, the current time goes back to the start
		    	if(stopRequested){

		    		stopRequested = false;

		    		// In clip mode playback always starts from 0, so a stop returns there.
		    		// Otherwise it returns to the start time.
		    		currentTimeSeconds = (isPlayAsClip() ? 0.0f : getStartTimeSeconds());
		    	}
			}
			onCurrentTimeSecondsUpdate(currentTimeSeconds);
			if (currentTimeSecondsThreadCounter > 0){

				currentTimeSecondsThreadCounter--;
			}
		});
		currentTimeSecondsThread.setDaemon(true);
		currentTimeSecondsThread.start();

	} //End method startcurrentTimeSecondsThread


	/**
	 * Interrupts the current time thread, and also indicates whether the play stop was requested.
	 * When a stop was requested the thread resets the current time to the start time. 
	 */
	public void haltCurrentTimeSecondsThread(boolean stopReq){

		stopRequested = stopReq;

		if(currentTimeSecondsThread != null){

			currentTimeSecondsThread.interrupt();
			currentTimeSecondsThread = null;

		}
	}


	/**
	 * Resumes the play of this media from the current time, either as an audio clip or with the media player, 
	 * and restarts the current time counting.
	 * If the media is not ready the player is initialized again instead.
	 */
	public void resumePlaying(){

		if (isGif) {
			
			if (gifAnimation != null) {
				
				Platform.runLater(() -> {

					gifAnimation.play();
					setStatus(SoundVideoStatus.PLAYING);
				});
			}
			return;
		}
		if (mediaOK){

			Platform.runLater(() -> {

				try {
					if (isPlayAsClip()){
						
							// The clip copies the player's cycle count. Both classes use -1 for
							// INDEFINITE, so endless repetition carries over.
							audioClip.setCycleCount(mediaPlayer.getCycleCount());
							// The clip takes its volume at play time. Muting is applied here by
							// playing at volume 0, since setMute() only reaches the MediaPlayer.
							audioClip.play(mute ? 0 : getSoundVolume());
					} else if (mediaPlayer != null) {
		
							if (mediaPlayer.getStatus() != MediaPlayer.Status.PLAYING){
		
								mediaPlayer.play();
							} else {
								
								//Already playing: only the position, stop time and volume are updated
								this.mediaPlayer.seek(Duration.seconds(getCurrentTimeSeconds()));
								this.mediaPlayer.setStopTime(Duration.seconds(getStopTimeSeconds()));
								this.mediaPlayer.setVolume(getSoundVolume());
							}
		
					}
					setStatus(SoundVideoStatus.PLAYING);
    
				} catch (MediaException exception){
	
					showErrorMessage(false, "ERROR when playing file \"" + getFilePathName() + "\" " + getErrorMessage(exception));
				}
				// The counting thread is restarted even when playing threw. The single-instance
				// guard keeps repeated resumes from adding threads.
				this.startcurrentTimeSecondsThread();			//Restarts the currentTimeSeconds counting
			});
		}
		else {
			
			this.initializePlayerAgain();
		}
	}


	/**
	 * Sets the current time from the given relative time and then calls resumePlaying().
	 * 
	 * @param relativeTime a value between 0.0 and 1.0 representing the fraction of the duration (total playing time of the
	 * 		  media) where this method starts the play from
	 */
	public void startPlayingFromTime (float relativeTime){

		if (isGif) {
			
			this.startPlaying();
			return;
		}
		if (this.mediaOK){

			// The relative time is turned into seconds, for example 0.5 of a 120 s media gives 60
			// s.
			this.currentTimeSeconds = relativeTime * duration;

			this.resumePlaying();

		}
		else{

			this.initializePlayerAgain();
		}
	}


	/**
	 * Starts the play of this media from the start time (from the beginning when playing as a clip), fading the sound in
	 * when a fade pattern is selected.
	 */
	public void startPlaying(){

		if (isGif) {
			
			if (gifAnimation != null) {
				
				Platform.runLater(() -> {
				
					gifAnimation.playFromStart();
					setStatus(SoundVideoStatus.PLAYING);
				});
			}
			return;
		}
		if (this.mediaOK){

			// The start time is already a fraction of the duration, so it is passed as the
			// relative time. Clip mode starts from 0.
			startPlayingFromTime(isPlayAsClip() ? 0 : this.getStartTime());

			MediaPanel.FadePatterns currentFadePattern = this.mediaPanel.getCurrentFadePattern();
			// The fade-in applies only to MediaPlayer playback and only when no other fade is
			// running.
			if (!isPlayAsClip() && !soundVolumeIsFading && currentFadePattern != MediaPanel.FadePatterns.NO_FADE){

				soundFadeIn(currentFadePattern.getFadeStep());
			}
		} else{

			initializePlayerAgain();
		}
	}


	/**
	 * Pauses the play of this media that has been started. 
	 */
	public void pausePlaying(){

		if (isGif) {
			
			if (gifAnimation != null) {
				
				Platform.runLater(() -> { 
					gifAnimation.pause();
					setStatus(SoundVideoStatus.PAUSED);
				});
			}
			return;
		}
		if (mediaOK){

			Platform.runLater(() -> {

				try {
					if (!isPlayAsClip()) {
	                    // Only a playing or stalled player is paused. In clip mode nothing
	                    // happens, because AudioClip has no pause.
	                    if(mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING || mediaPlayer.getStatus() == MediaPlayer.Status.STALLED)) {
	
	                            mediaPlayer.pause();
		
	                            //Stops the current time counting, keeping the current time
	                            haltCurrentTimeSecondsThread(false);
	                    }
					}
	
				} catch (MediaException exception){
	
					showErrorMessage(false, "ERROR when pausing file \"" + this.getFilePathName() + "\" " + getErrorMessage(exception));
				}
			});

		} else{

			this.initializePlayerAgain();
		}
	}


	/**
	 * Stops the play of this media, setting the current time back to the start time.
	 */
	public void stopPlaying(){

		if (isGif) {
			
			if (gifAnimation != null) {
				
				Platform.runLater(() -> {
				
					gifAnimation.stop();
					setStatus(SoundVideoStatus.STOPPED);
					currentTimeSeconds = this.getStartTimeSeconds();
				});
			}
			return;
		}
		if (mediaOK){

			Platform.runLater(() -> {

				// AudioClip has no status handlers, so STOPPED is set here. For the MediaPlayer,
				// the onStopped handler sets it.
				if (isPlayAsClip() && audioClip != null){
					
					audioClip.stop();

					//Manual change of status when using class AudioClip (when using class MediaPlayer the
					//onStopped handler sets it)
					setStatus(SoundVideoStatus.STOPPED);

				}else if (mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING || mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED || mediaPlayer.getStatus() == MediaPlayer.Status.STALLED)){

					mediaPlayer.stop();

				}
				// A running thread resets the time itself when interrupted with stopRequested set.
				// With no thread, the reset is done here.
				if (currentTimeSecondsThread != null){

					haltCurrentTimeSecondsThread(true);

				}else{

					currentTimeSeconds = getStartTimeSeconds();
				}
			});
		}
	}


	/**
	 * Returns the current status of the SoundVideoPanel, the media playing status
	 * 
	 * @return the current playing status of the mediaPlayer
	 */
	public SoundVideoStatus getStatus(){

		return status;

	}


	/**
	 * Sets the SoundVideoStatus field and calls onStatusChanged() on the Swing event thread.
	 */
	protected void setStatus(SoundVideoStatus newStatus){
		
		status = newStatus;

		// The field changes at once on the calling thread. Listeners always run on the Swing event
		// thread.
		SwingUtilities.invokeLater(() -> onStatusChanged(newStatus));

	}


	/**
	 * Called when the status changes; it does nothing here and can be redefined to add application-specific behaviour 
	 * for the new status.
	 */
	public void onStatusChanged(SoundVideoStatus newStatus){

	}


	/**
	 * Finished playing routine. 
	 * Hides the panel when auto hide is set, stops the play (except for GIF animations) and sets the status to ENDED.
	 */
	public void onFinishPlaying(){

		if (isGif) {
			
			if (autoHidePanel) {
				
				SwingUtilities.invokeLater(() -> setVisible(false));
			}
			setStatus(SoundVideoStatus.ENDED);
			return;
		}
		// Hiding is queued on the Swing thread before the stop, which itself runs later on the
		// JavaFX thread.
		if (autoHidePanel) {

			SwingUtilities.invokeLater(() -> setVisible(false));
		}

		this.stopPlaying();

		setStatus(SoundVideoStatus.ENDED);
	}


	/**
	 * Called by the current time thread at each update of the current time.
	 * Starts fading the sound out when the end of the media is close enough for the selected fade pattern.
	 */
	public void onCurrentTimeSecondsUpdate(float newCurrentTimeSeconds) {

		MediaPanel.FadePatterns currentFadePattern = mediaPanel.getCurrentFadePattern();
		// Fade-out starts early enough to finish at the end of the media. The fade runs 100 / step
		// steps of 50 ms each. For example, step 5 gives 20 steps, or 1000 ms, so the fade starts
		// 1 second before getDuration(). The check uses the full duration, not the stop time, and
		// is skipped in clip mode. Updates at or past the end, such as the last one of the time
		// thread after the fade has finished, start no second fade.
		if (!soundVideoSettings.isPlayAsClip() && !soundVolumeIsFading && currentFadePattern != MediaPanel.FadePatterns.NO_FADE &&
				newCurrentTimeSeconds >= getDuration() - ((100.0F / currentFadePattern.getFadeStep()) * 50.0F) / 1000F &&
				newCurrentTimeSeconds < getDuration()){

			soundFadeOut(currentFadePattern.getFadeStep());
		}

	}

	
	/**
	 * Fades the sound in: the volume starts at 0 and is raised by the given step every 50 ms up to the sound volume.
	 */
	public void soundFadeIn(int soundVolumeStep) {

		if (isGif) {
			
			return;
		}
		if (mediaOK) {

			soundVolumeIsFading = true;
			currentVolumeInFading = 0;

			Platform.runLater(() -> mediaPlayer.setVolume(0.0));
				
			Thread soundThread = new Thread(() -> {

				try {
					// Worked example: volume 0.8 with step 10 takes 8 steps of 50 ms, 400 ms in
					// all. A step that does not divide the target can overshoot, for example 30
					// gives 90. The final set after the loop restores the exact volume.
					while (currentVolumeInFading < getSoundVolume() * 100F) {

						Thread.sleep(50);
						currentVolumeInFading += soundVolumeStep;
						Platform.runLater(() -> mediaPlayer.setVolume(currentVolumeInFading / 100F));

					}
				} catch (InterruptedException ex) {
				}
				Platform.runLater(() -> mediaPlayer.setVolume(getSoundVolume()));
				// The flag is cleared only after the fade ends. Meanwhile, startPlaying() and
				// onCurrentTimeSecondsUpdate() start no new fade.
				soundVolumeIsFading = false;
			});
			soundThread.setDaemon(true);
			soundThread.start();
	
		} else {

			initializePlayerAgain();
		}
	}

	
	/**
	 * Fades the sound out: the volume is lowered by the given step every 50 ms from the sound volume down to 0.
	 */
	public void soundFadeOut(int soundVolumeStep) {

		if (isGif) {
			
			return;
		}
		if (mediaOK) {

			soundVolumeIsFading = true;
			// Rounding turns the volume into whole percent, for example 0.8 becomes 80. This
			// matches the integer steps.
			currentVolumeInFading = Math.round(getSoundVolume() * 100F);

			Thread soundThread = new Thread(() -> {

				try {
					while (currentVolumeInFading > 0) {

						Thread.sleep(50);
						currentVolumeInFading -= soundVolumeStep;
						Platform.runLater(() -> mediaPlayer.setVolume(currentVolumeInFading / 100F));

					}
				} catch (InterruptedException ex) {
				}
				// Whatever value the last step reached, the fade ends with the volume at exactly
				// 0.
				Platform.runLater(() -> mediaPlayer.setVolume(0));
				soundVolumeIsFading = false;
			});
			soundThread.setDaemon(true);
			soundThread.start();
		} else {

			initializePlayerAgain();
		}
	}

	
	/**
	 * Get the error code and description regarding given MediaException. 
	 */
 	private String getErrorMessage(MediaException exception) {

		return "(" + exception.getType() + ": " + exception.getMessage() + ")";
	}
 	
 	
 	/**
 	 * Prints the given error message in simulation mode, otherwise shows it if it did not occur at the first 
 	 * initialization of this SoundVideoPanel.
 	 */
 	private void showErrorMessage(boolean firstInitialization, String message) {
 		
 		// In simulation mode every error is printed. Otherwise errors from the first
 		// initialization are never shown.
 		if (applicationGui.getApplicationController().isApplicationModeSimulation()) {
		
 			applicationGui.printSimulationMessage(message);
		} else if (!firstInitialization) {		
			
			AbstractGui.showErrorMessageWithBeep(message, MEDIA_ERROR_TEXT);
 		}
 		
 	}

	
	/**
	 * Disposes the mediaPlayer on the JavaFX thread.
	 */
	public void dispose() {
		
		if (isGif) {
			
			return;
		}
		// The player is released on the JavaFX thread, where its handlers also run. GIF panels
		// have no player and return earlier.
		Platform.runLater(() -> {

			if (mediaPlayer != null) {

				mediaPlayer.dispose();
				mediaPlayer = null;	

			}

		});

	}

} //End class SoundVideoPanel
