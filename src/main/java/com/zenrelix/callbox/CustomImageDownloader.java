/*
 * Lets the image loader fetch contact photos. Image URIs with no recognized scheme, such as the
 * bare contact ids ContactsAdapter passes, reach getStreamFromOtherSource. That method appends the
 * id to the Contacts content URI and opens the contact's photo stream.
 */
package com.zenrelix.callbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class CustomImageDownloader extends BaseImageDownloader {
	
	@SuppressLint("NewApi")
	Context m_context = null;
	
    public CustomImageDownloader(Context context) {
        super(context);
        m_context = context;
    }

    @SuppressLint("NewApi")
	@Override
    protected InputStream getStreamFromOtherSource(String imageUrl, Object extra) throws IOException {
    	
    	
        	Uri photoUri = null;
        	
        	 // For id "42" this gives the contacts URI with "/42" appended.
        	 photoUri = Uri.withAppendedPath(
                     ContactsContract.Contacts.CONTENT_URI,
                     String.valueOf(imageUrl));
        	 
            
        	
            InputStream input = null;
            if (photoUri != null) 
            	input = ContactsContract.Contacts.openContactPhotoInputStream(m_context.getContentResolver(), photoUri);
            
            // Null when the contact has no photo.
            return input;
       
    }
    
    
    
    
}
