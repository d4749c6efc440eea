/*
 * Picasso request handler that serves scene and group artwork for URIs with scheme whitenoise and
 * authority image or thumb. The first path segment is an id, looked up both as a scene and as a
 * group. Query parameters pick the size: w, h, vw and vh for images, and s and rounded for
 * thumbnails. The matching SoundInfoUtils call builds the bitmap, which is returned as loaded from
 * disk. An unknown id, an unknown authority or a null bitmap raises IOException.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.IOException;
import java.util.List;

public class WhiteNoiseImageRequestHandler extends RequestHandler
{
    public final static String TAG = "WhiteNoiseImageRequestHandler";
    public final static String TAG_THUMB = "thumb";
    public final static String TAG_IMAGE = "image";
    public final static String PARAM_SIZE = "s";
    public final static String PARAM_WIDTH = "w";
    public final static String PARAM_HEIGHT = "h";
    public final static String PARAM_VIEW_WIDTH = "vw";
    public final static String PARAM_VIEW_HEIGHT = "vh";
    public final static String PARAM_TYPE = "type";
    public final static String PARAM_ROUNDED = "rounded";

    /**
     * Application context, passed to every SoundInfoUtils call.
     */
    private Context _context;

    public WhiteNoiseImageRequestHandler(Context context)
    {
        _context = context.getApplicationContext();
    }

    /**
     * Turns a query value into an int, using 0 for null, empty or non-numeric input, so 0 means
     * the option is absent. For example, "abc" gives 0, and "-5" gives -5, which then fails every
     * > 0 check.
     */
    private int getIntFromParam(String value)
    {
        int result = 0;

        try
        {
            if (value != null && value.length() != 0)
            {
                result = Integer.parseInt(value);
            }
        }
        catch (Exception e) {}

        return result;
    }

    @Override
    public boolean canHandleRequest(Request data) {

        if (data.uri == null)
        {
            return false;
        }

        String scheme = data.uri.getScheme();
        String authority = data.uri.getAuthority();

        // Null scheme or authority become empty strings so the case-insensitive checks below fail
        // instead of throwing.
        if (scheme == null)
        {
            scheme = "";
        }

        if (authority == null)
        {
            authority = "";
        }

        if (scheme.equalsIgnoreCase("whitenoise") &&
                (authority.equalsIgnoreCase(TAG_IMAGE) || authority.equalsIgnoreCase(TAG_THUMB)))
        {
            return true;
        }

        return false;
    }

    @Override
    public RequestHandler.Result load(Request data, int networkPolicy) throws IOException
    {
        // With no path segments the id is empty, and both lookups use it.
        List<String> segments = data.uri.getPathSegments();
        String itemId = "";
        if (segments.size() > 0)
        {
            itemId = segments.get(0);
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene scene = db.getScene(itemId);
        // Both lookups run; when both find something, the group branch is taken first.
        SceneGroup group = db.getGroup(itemId);

        if (scene == null && group == null)
        {
            throw new IOException("Failed to resolve URI: Invalid sound or group id.");
        }

        // The authority is read again here to choose between the image and thumbnail branches.
        String tag = data.uri.getAuthority();
        if (tag == null)
        {
            tag = "";
        }

        Bitmap bitmap = null;

        if (tag.equalsIgnoreCase(TAG_IMAGE))
        {
            String sw = data.uri.getQueryParameter(PARAM_WIDTH);
            String sh = data.uri.getQueryParameter(PARAM_HEIGHT);
            String svw = data.uri.getQueryParameter(PARAM_VIEW_WIDTH);
            String svh = data.uri.getQueryParameter(PARAM_VIEW_HEIGHT);

            int w = getIntFromParam(sw);
            int h = getIntFromParam(sh);
            int vw = getIntFromParam(svw);
            int vh = getIntFromParam(svh);

            if (group != null)
            {
                // Groups get the sizes as parsed, zeros included.
                ImageUtils.Size size = new ImageUtils.Size(w, h);
                ImageUtils.Size viewSize = new ImageUtils.Size(vw, vh);
                bitmap = SoundInfoUtils.getPictureForGroup(_context, group, size, viewSize);
            }
            else if (scene != null)
            {
                // Scenes use the most specific call the given sizes allow: image and view size,
                // then image size only, then view size only, then the default. Example: w=300,
                // h=200 and no view size calls getPictureForSceneWithSize with 300 and 200, while
                // w=300, h=0, vw=100, vh=50 uses the view-size call.
                if (w > 0 && h > 0 && vw > 0 && vh > 0)
                {
                    ImageUtils.Size size = new ImageUtils.Size(w, h);
                    ImageUtils.Size viewSize = new ImageUtils.Size(vw, vh);
                    bitmap = SoundInfoUtils.getPictureForScene(_context, scene, size, viewSize);
                }
                else if (w > 0 && h > 0)
                {
                    bitmap = SoundInfoUtils.getPictureForSceneWithSize(_context, scene, w, h);
                }
                else if (vw > 0 && vh > 0)
                {
                    bitmap = SoundInfoUtils.getPictureForSceneForViewSize(_context, scene, vw, vh);
                }
                else
                {
                    // Default when no options are given.
                    bitmap = SoundInfoUtils.getPictureForScene(_context, scene);
                }
            }

            if (bitmap == null)
            {
                throw new IOException("Failed to get image for URI: " + data.uri);
            }

            // The result is reported to Picasso as loaded from disk.
            return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
        }
        else if (tag.equalsIgnoreCase(TAG_THUMB))
        {
            String sz = data.uri.getQueryParameter(PARAM_SIZE);
            String rounded = data.uri.getQueryParameter(PARAM_ROUNDED);

            // Rounding is on for any positive number; a value like "true" parses to 0 and leaves
            // it off.
            int s = getIntFromParam(sz);
            int r = getIntFromParam(rounded);

            if (group != null)
            {
                bitmap = SoundInfoUtils.getThumbnailForGroup(_context, group,
                        s, (r > 0) ? true : false);
            }
            else if (scene != null)
            {
                // Without a positive size the scene gets its default thumbnail, and the rounded
                // parameter is ignored.
                if (s > 0)
                {
                    bitmap = SoundInfoUtils.getThumbnailForScene(_context, scene,
                            s, (r > 0) ? true : false);
                }
                else
                {
                    bitmap = SoundInfoUtils.getThumbnailForScene(_context, scene);
                }
            }

            if (bitmap == null)
            {
                throw new IOException("Failed to get thumbnail for URI: " + data.uri);
            }

            return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
        }

        // Reached when the authority is neither image nor thumb.
        throw new IOException("Failed to resolve URI: Unknown authority. Expected image or thumb");
    }
}
