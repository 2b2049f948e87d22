/*
 * Packs a list of files into a flat zip archive and extracts an archive into a folder. Both zip
 * and unzip store their arguments in fields that the helpers read, so one instance should not run
 * two operations at once. unzip skips entries that would resolve outside the destination, creates
 * missing folders, and copies each file entry.
 */
package pt.elsif.agleitura;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIP 
{

    /**
     * Chunk size, in bytes, for copying each input file into the archive.
     */
    private static final int BUFFER = 2048;
    private String[] _files;
    private String _zipFile;
    private String _location;
    /**
     * Entries keep only the file name, so two inputs with the same name in different folders give
     * duplicate entry names. ZipOutputStream rejects a duplicate, and any exception ends the
     * archive early and returns false.
     */
    public boolean zip(String[] files, String zipFile) 
    {
            _files = files;
            _zipFile = zipFile;
            try (FileOutputStream dest = new FileOutputStream(_zipFile);
            	ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)))
            {
                byte data[] = new byte[BUFFER];
  
                // An empty array gives a valid archive with no entries and returns true. A missing
                // input file throws, so the method returns false and leaves a partial archive on
                // disk.
                for(int i = 0; i < _files.length; i++) 
                {
                     Log.v("Compress", "Adding: " + _files[i]);
                     try (FileInputStream fi = new FileInputStream(_files[i]);
                     BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
  
                         // Keeps only the text after the last "/": "/sdcard/data/a.txt" becomes
                         // "a.txt". A path without "/" gives lastIndexOf -1, so substring(0) keeps
                         // the whole path.
                         ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                         out.putNextEntry(entry);
                         int count;
  
                         while ((count = origin.read(data, 0, BUFFER)) != -1)
                         {
                            out.write(data, 0, count);
                         }
                     }
                 }
  
                 // If closing the stream, which writes the archive's central directory, throws
                 // after this return, the catch below turns the result into false.
                 return true;
             }
             catch(Exception e) 
             {
                e.printStackTrace();
                return false;
             }
     }
    
    /**
     * location is joined to entry names by plain concatenation, so it needs a trailing separator:
     * "/sdcard/out/" + "a.txt". Returns false when the archive could not be extracted whole.
     */
    public boolean unzip(String zipFile, String location) 
    {        
        _zipFile = zipFile;
        _location = location;
     
        // Creating the destination first means archives with no directory entries still have a
        // target folder.
        _dirChecker("");
        try (FileInputStream fin = new FileInputStream(_zipFile);
               ZipInputStream zin = new ZipInputStream(fin))
        {
               ZipEntry ze = null;
               while ((ze = zin.getNextEntry()) != null) 
               {
                    Log.v("Decompress", "Unzipping " + ze.getName());
  
                    // A skipped entry, such as "../x", is only logged and does not make the method
                    // return false.
                    if(!_isInsideLocation(ze.getName()))
                    {
                       Log.w("Decompress", "Skipping entry outside destination: " + ze.getName());
                       continue;
                    }
  
                    if(ze.isDirectory()) 
                    {
                       _dirChecker(ze.getName());
                    }
                    else 
                    {
                       // Archives need not list a file's folders as entries of their own.
                       new File(_location + ze.getName()).getParentFile().mkdirs();
                       // An existing file with the same name is overwritten.
                       try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
                           byte[] buffer = new byte[1024];
                           int count;
                       
                           while ((count = zin.read(buffer)) > 0) 
                           {
                            	fout.write(buffer, 0, count);
                           }
                     
                           zin.closeEntry();
                       }
                     }
               }
              return true;
        } 
        catch(Exception e) 
        {
            Log.e("Decompress", "unzip", e);
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * to the base stops "/sdcard/out2/x" from passing for the base "/sdcard/out". Example:
     * location "/sdcard/out/" with the name "../etc/x" resolves to "/sdcard/etc/x", which lacks
     * the prefix "/sdcard/out/", so the entry is rejected.
     */
    private boolean _isInsideLocation(String name) throws IOException
    {
            String base = new File(_location).getCanonicalPath();
            String target = new File(_location + name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The result of mkdirs is ignored, so a folder that cannot be created only shows up later,
     * when a file write fails.
     */
    private void _dirChecker(String dir) 
    {
            File f = new File(_location + dir);
            if(!f.isDirectory()) 
            {
            	f.mkdirs();
            }
    }
}
