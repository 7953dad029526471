package com.android.wiimu.model;

/**
 * Each test returns false for null and otherwise matches the queue name by suffix, substring or
 * exact text; most tests are case-sensitive.
 */
public class WiimuPlayQueueTypeImpl implements IWiimuPlayQueueType {
	/**
     * douban radio
     * @return boolean whether is douban radio
     */
   static public boolean isExtDoubanRadio(String queueType) {
	  if (queueType == null) {
		 return false; 
	  }
	  return queueType.endsWith("Douban");
   }
   
   /**
    * QPlay
    * @return boolean whether is QPlay
    */
   static public boolean isExtQPlay(String queueType) {
	  if (queueType == null) {
		 return false; 
	  }
	  // Upper-casing makes this match any case of QPLAY anywhere in the name.
	  return queueType.toUpperCase().contains("QPLAY");
   }
   
   /**
    * ALI-RPC
    * @return boolean whether is ALI-RPC
    */
   static public boolean isExtALIRPC(String queueType) {
	  if (queueType == null) {
		 return false; 
	  }
	  return queueType.toUpperCase().contains("ALI-RPC");
   }
   
   /**
    * pandora radio
    * @return boolean whether is pandora radio
    */
   static public boolean isExtPandoraRadio(String queueType) {
	  if (queueType == null) {
		 return false; 
	  }
	  // Upper-casing both sides makes the suffix match case-insensitive, unlike isExtRadios, which
	  // needs exactly "Pandora".
	  return queueType.toUpperCase().endsWith("Pandora".toUpperCase());
   }

   /**
    * spotify music
    * @return boolean whether is spotify music
    */
   static public boolean isExtSpotify(String queueType) {
      if (queueType == null) {
         return false; 
      }
      // Case-sensitive; a name ending in "Spotify" does not match.
      return queueType.endsWith("SPOTIFY");
   }

   /**
   * iheart radio
   * @return boolean whether is iheart radio
   */
   static public boolean isExtIHeartRadio(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("iHeartRadio");
   }

   /**
   * local queue
   * @return boolean whether is local queue
   */
   static public boolean isExtLocalQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      // Needs an exact match with the ExtLocalQueue constant from the interface, not a suffix.
      return queueType.equals(ExtLocalQueue);
   }

   /**
   * qingting fm
   * @return boolean whether is qt fm
   */
   static public boolean isQingTingRadio(String queueType) {
      if (queueType == null) {
         return false; 
      }
    return queueType.endsWith("Qingtingfm");
   }

   /**
   * vtuner 
   * @return boolean whether is vtuner
   */
   static public boolean isvTuner(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("vTuner");
   }

   /**
   * favourite queue
   * @return boolean whether is favourite queue
   */
   static public boolean isExtFavouriteQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("MyFavouriteQueue");
   }

   /**
   * ximalaya
   * @return boolean whether is ximalaya
   */
   static public boolean isExtXimalayaMusic(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("Ximalaya");
   }

   /**
   * USBDisk queue
   * @return boolean whether is USBDisk queue
   */
   static public boolean isExtUSBDiskQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      // Needs an exact match; a name with a prefix does not count.
      return queueType.equals("USBDiskQueue");
   }

   /**
   * TuneIn
   * @return boolean whether is TuneIn
   */
   static public boolean isExtTuneRadio(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("TuneIn");
   }

   /**
   * RecentlyQueue
   * @return boolean whether is RecentlyQueue
   */
   static public boolean isExtRecentlyQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("RecentlyQueue");
   }

   /**
   * WiimuCustomList
   * @return boolean whether is WiimuCustomList
   */
   static public boolean isExtCustomListQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("WiimuCustomList");
   }

   /**
   * tiantianmusic
   * @return boolean whether is tiantianmusic
   */
   static public boolean isExtTianTianMusic(String queueType) {
      if (queueType == null) {
         return false; 
      }

      // Also true for names ending in "ttpod_search", so both forms count as this source.
      return queueType.endsWith("\u5929\u5929\u52a8\u542c")
      		  || isExtTTPODSearch(queueType);
   }

   /**
   * tiantianmusic search name
   * @return boolean whether is tiantianmusic search name
   */
   static public boolean isExtTTPODSearchName(String queueType) {
      if (queueType == null) {
         return false; 
      }

      // Matches a different suffix from isExtTTPODSearch; one does not imply the other.
      return queueType.endsWith("_#~ttpodsearch");
   }


   /**
   * tiantianmusic search
   * @return boolean whether is tiantianmusic search
   */
   static private boolean isExtTTPODSearch(String queueType) {
      if (queueType == null) {
         return false; 
      }

      return queueType.endsWith("ttpod_search");
   }
   
   static public boolean isExtTTPODSearchSource(String queueType) {
	      if (queueType == null) {
	         return false; 
	      }

	      return queueType.endsWith("\u5929\u5929\u52a8\u542c\u641c\u7d22");
	   }

   /**
   * UPnPServer
   * @return boolean whether is UPnPServer
   */
   static public boolean isExtUpnpServer(String queueType) {
      if (queueType == null) {
         return false; 
      }

      // Whole-name match, ignoring case, so "upnpserver" also matches.
      return queueType.equalsIgnoreCase("UPnPServer");
   }

   /**
   * RemoteLocalQueue
   * @return boolean whether is RemoteLocalQueue
   */
   static public boolean isExtRemoteLocalQueue(String queueType) {
      if (queueType == null) {
         return false; 
      }
      return queueType.endsWith("_RemoteLocal");
   }


   /**
   * isExtRadios
   * @return boolean whether is isExtRadios
   */
   static public boolean isExtRadios(String queueType) {
      if (queueType == null) {
         return false; 
      }
      // Case-sensitive suffixes, so a name like "xPANDORA" passes isExtPandoraRadio but fails
      // here.
      return queueType.endsWith("Douban") || queueType.endsWith("Pandora");
   }
   
   
}
