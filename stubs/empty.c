/* Stand-in for the vendor's native libraries that the Java code loads only for their side
 * effects (device, drm_client, TY_DAlib, UDRMAgent, mv3_arcdrm, mv3_platform, mv3_common,
 * mv3_hlsProxy): no Java member calls into them, so each is an empty shared library. */
