package com.priribex.mytelanganastore.custom;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's processor generates MTSGlideApp, the screens' image loader, from this module.
 */
@GlideModule(glideName = "MTSGlideApp")
public class MTSAppGlideModule extends AppGlideModule {
}
