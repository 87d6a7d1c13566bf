package com.zalralor.streaming;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Downloads one playlist item to a cache file and posts the callback once, after
 * BUFFER_BEFORE_PLAY bytes (or all of a shorter item) are on disk, so playback can start while the
 * rest still downloads.
 */
public class DownloadThread extends Thread
{
  public static final String  TAG                   = DownloadThread.class.getName();
  private volatile boolean    done                  = false;
  private boolean             notified              = false;
  public static final String  SAVE_DIR              = "/livestream";
  /**
   * Created on the constructing thread, so the callback runs on that thread's looper, not on this
   * download thread.
   */
  public Handler              handler               = new Handler();
  private volatile long       currPos;
  private File                file;
  private File                dir;
  private URLConnection       connection;
  private Context             context;
  private Runnable            callback;
  private String              fileName;
  private DataRow             item;

  public static final int     BUFFER_BEFORE_PLAY    = 160000; // bytes to download before playback is triggered
  

  public DownloadThread(Context context, DataRow item, Runnable callback)
  {
    super(StringHelper.buildString(TAG, "->", "constructor"));
    this.callback = callback;
    this.context = context;
    this.item = item;
    
    HttpClient httpClient = HttpClient.getInstance(context);
    this.connection = httpClient.makeUrlConnection(item.getValue("url"));
    
    // Must run after item and context are set, because the file name comes from the item's "guid".
    build_file_name();
  }

  
  @Override
  public void run()
  {
    //making it a lower priority ...
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    
    // Output stream
    try (OutputStream outStream = new FileOutputStream(file);
         InputStream is = connection.getInputStream()) {

      byte[] buffer = new byte[1024];
      int downloaded = 0;
      while (true) {
          downloaded = is.read(buffer);
          // done is checked only between reads, so a blocked read delays stopping until data
          // arrives or the stream ends.
          if (downloaded == -1 || done) {
              break;
          }
          outStream.write(buffer, 0, downloaded);
          currPos += downloaded;
          
          //if current position has buffer enough data => invoke playing
          if(currPos >= BUFFER_BEFORE_PLAY && !notified) {
            // The one second delay gives the file a little more data before the player opens it.
            handler.postDelayed(callback, 1000);
            notified = true;
          }
      }
      // An item shorter than BUFFER_BEFORE_PLAY starts playing once it is all on disk.
      if(!notified && !done) {
        handler.postDelayed(callback, 1000);
        notified = true;
      }
    } catch (Exception e) {
    }
    
    // Marks the thread finished whether the download ended, was stopped or failed.
    done();
  }
  
  
  public void build_file_name()
  {
    // Two items with the same guid write to the same cache file; the guid's hash, like the other
    // cache files' names, keeps a URL-shaped guid inside the folder.
    this.fileName = this.item.getValue("guid").hashCode() + ".mp3";
    dir = new File(context.getCacheDir() + SAVE_DIR);
    dir.mkdirs(); // create the directory if it does not exist
    file = new File(dir.getAbsolutePath(), fileName);
  }
  
  
  public void done()
  {
    this.done = true;
  }
  
  
  public boolean isDone()
  {
    return this.done;
  }
  
  
  public String getPath()
  {
    return file.getAbsolutePath();
  }
  
  
  /**
   * Returns null if the file cannot be opened; the stream is not closed here, so the descriptor
   * stays valid for the player.
   */
  public FileDescriptor getFd()
  {
    FileInputStream fis;
    FileDescriptor fd = null;
    try {
      fis = new FileInputStream(file);
      fd = fis.getFD();
    } catch (Exception e) {
      //nothing to do here ...
    }
    return fd;
  }
  
  
  public long getCurrPos()
  {
    return currPos;
  }
}
