/*
 * Plays sounds from a preloaded list on a few channels, with at most one sound on each channel at
 * a time. LoadPlayList creates and realizes one Player per file, indexed by sound id. Play picks
 * channel 0 or 1 from that sound's flag byte, stops whatever else holds the channel and starts the
 * list's player there. iPlayer holds the list player in use on each channel and iLastPlayed its id
 * (-1 for none), and Stop, ReleaseSfx and SetVolume all work through these two arrays.
 * LoadPlayList must run first, otherwise Play does nothing and ChangeSfxInPlayList returns false.
 */
package com.minotra.superdogfree.ESGAPI;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
	{
	public static final byte KSTMIDI = 0;
	public static final byte KSTWAV = 1;

	public static final byte KSfxFlgPlayIn2ndChannel = 0x01;
	public static final byte KSfxFlgPlayIn3rdChannel = 0x02;
	public static final byte KSfxFlgResumeAfterInterrupt = 0x04;
	public static final int KDefVolume = 100;

	/**
	 * Fixes the length of iVolume, iPlayer and iLastPlayed.
	 */
	private int iChannelCnt;

	private int iVolume[];
	
	private boolean iIsSoundOn = true;
	private boolean iIsInitialized;
	/**
	 * Flag byte per sound id, the array given to LoadPlayList; null again after Release.
	 */
	private byte iSfxFlagList[];
	private Player iPlayerList[];
	private Player iPlayer[];
	private int iLastPlayed[]; 

	public SoundManager(int aChannelCnt)
		{
		iChannelCnt = aChannelCnt;
		iVolume = new int[iChannelCnt];
		iPlayer = new Player[iChannelCnt]; 
		iLastPlayed = new int[iChannelCnt]; 

		// Every channel starts at full volume with no sound recorded as last played.
		for (int i=iChannelCnt;i-- != 0;)
			{
			iVolume[i] = KDefVolume;
         iLastPlayed[i] = -1;
			}
		}
	
		
	private Player InitializePlayer(Player aPlayer,String aFileName, int aType)
		{
		Player player = null;

      // If createPlayer throws, aPlayer still holds the passed-in list entry, which is then
      // closed; both callers pass null, since the slot is new or was just released. Any failure
      // returns null, so the slot stays empty and Play reports false for that id.
      try
			{
		   aPlayer = Manager.createPlayer(aFileName);
         aPlayer.realize();
         player = aPlayer;
			}
		catch (Throwable e)
			{
			if (aPlayer != null)
	      	{
	         aPlayer.close();
				}
         player = null;
			}
      return player;
		}

	private boolean InitializeSfx(int aSfxId,String aFileName, int aType)
		{
		return (iPlayerList[aSfxId] = 
			InitializePlayer(iPlayerList[aSfxId], aFileName,aType))
			!=null;
		}

	/**
	 * The list entry is always cleared and its player closed. If the sound is current on its
	 * channel, the channel is stopped first.
	 */
	private void ReleaseSfx(int aSfxId)
		{
		int channel = (iSfxFlagList[aSfxId] & KSfxFlgPlayIn2ndChannel)==0 ?
			0:1;

		if (iLastPlayed[channel] == aSfxId)
			{
			iLastPlayed[channel] = -1;
         Stop(channel);
			}
		if (iPlayerList[aSfxId] != null)
			{
			iPlayerList[aSfxId].close();
			}
		iPlayerList[aSfxId] = null;
		}


	public void Release()
		{
	    if (iIsInitialized)
			{
			for (int i=0;i<iSfxFlagList.length;i++)
				{
				ReleaseSfx(i);
				}
			iSfxFlagList = null;
			iIsInitialized = false;
			}
		}

	public boolean LoadPlayList(String aFileNames[],
		byte aTypes[], byte aFlags[])
		{
		// Release stops and closes every player of an earlier list before the new arrays replace
		// them.
		Release();
		iSfxFlagList = aFlags;
		iPlayerList = new Player[aFileNames.length];

		for (int i=0;i<aFileNames.length;i++)
			{
			// The result is ignored, so a file that fails to load leaves a null slot and the
			// method still returns true.
			InitializeSfx(i, aFileNames[i], aTypes[i]);
			}

		iIsInitialized = true;
		return true;
		}

	public boolean ChangeSfxInPlayList(int aSfxId,String aFileName,
		byte aType, byte aFlags)
		{
		boolean res = false;
		
		// Without a loaded list there are no arrays to change, so false is returned.
		if (iIsInitialized)
			{
			// Release the old sound first, it may still be playing
			ReleaseSfx(aSfxId);
			iSfxFlagList[aSfxId] = aFlags;
			res = InitializeSfx(aSfxId,aFileName, aType);
			}
		return res;
		}


	public boolean Play(int aSfxId,int aRepeat)
		{
		boolean res = true;
			
		if (iIsSoundOn && iIsInitialized)
			{
			// Only the 2nd-channel bit is tested: a flag byte with 0x01 set maps to channel 1, any
			// other to channel 0.
			int channel = (iSfxFlagList[aSfxId] & KSfxFlgPlayIn2ndChannel)==0 ?
				0:1;

	      // A channel at volume 0 plays nothing, yet Play still returns true.
	      if (iVolume[channel] == 0)
				{
				// Volume is zero no more to do
				}
			else 
				{
				// If player is the same just play it from start
				if (iLastPlayed[channel] != aSfxId)
					{
					// A different sound takes the channel: the previous player is stopped and
					// deallocated but not closed, so it stays in the list for later use.
					Stop(channel);
					iPlayer[channel] = iPlayerList[aSfxId];
					}
				else
					{
					try
						{ 
						iPlayer[channel].stop();
						// Go to the begining of the media
						iPlayer[channel].setMediaTime(-1);
						}
					catch (Throwable e)
						{
						// Ignored
						}
					}

				if (iPlayer[channel] == null)
					{
					res = false;
					}
				else
					{
		         iPlayer[channel].setLoopCount(aRepeat);
			      try
						{
	   	      	// prefetch brings back a player that Stop has deallocated before its volume is set
	   	      	// and it starts.
	   	      	iPlayer[channel].prefetch();
	           	VolumeControl volCtrl = (VolumeControl)
	            	iPlayer[channel].getControl("VolumeControl");
			        if (volCtrl != null)
							{
							volCtrl.setLevel(iVolume[channel]);
							}
	            iPlayer[channel].start();
		         }
				catch (Throwable e)
					{
	   	      // Clearing the last-played id makes the next Play of this sound go through the
	   	      // stop-and-swap path instead of the restart path.
	   	      iLastPlayed[channel] = -1;
					// Sound couldn't be played at this moment
					return false;
				   }
					 iLastPlayed[channel] = aSfxId;
				}
			}
		}
   return res;
 	}

	public void Stop()
		{
		for (int i=0;i<iChannelCnt;i++)
			{
			Stop(i);
			}
		}

	public void Stop(int aChannelId)
		{
		 // Only players at least REALIZED are stopped and deallocated; the channel slot is cleared
		 // either way, while the player itself remains in iPlayerList.
		 if (iPlayer[aChannelId] != null)
      	{
         // There is some sound running, better to reset
         try
         	{
         	int state = iPlayer[aChannelId].getState();
         	if (state >= Player.REALIZED)
            	{
         		iPlayer[aChannelId].stop();
            	iPlayer[aChannelId].deallocate();
            	}
         	}
		   catch (Throwable e)
				{
            // Ignored
				}
         iPlayer[aChannelId] = null;
			iLastPlayed[aChannelId] = -1;
			}
		}


	public void SetSoundOn(boolean aOn)
		{
		iIsSoundOn = aOn;
		// Turning sound on starts nothing; it only lets later Play calls through.
		if (!aOn)
			{
			Stop();
			}
		}

	public boolean IsSoundOn()
		{
		return iIsSoundOn;
		}

	/**
	 * The level is clamped to 0..100. A playing player only takes it when it is started, and then
	 * 0 stops the channel.
	 */
	public void SetVolume(int aChannelId,int aLevel)
		{
		if (aLevel < 0)
			{
			aLevel = 0;
			}
		else if (aLevel > 100)
			{
			aLevel = 100;
			}
		iVolume[aChannelId] = aLevel;
	
  		Player player = iPlayer[aChannelId];

		if (player != null && player.getState() == Player.STARTED)
			{
			if (aLevel != 0)
				{
				VolumeControl volCtrl = (VolumeControl)
            player.getControl("VolumeControl");
				if (volCtrl != null)
					{
		        volCtrl.setLevel(iVolume[aChannelId]);
					}
				}
			else
            {
            Stop(aChannelId);
            }		
			}
		}

	public int GetVolume(int aChannel)
		{
		return iVolume[aChannel];
		}


	}
