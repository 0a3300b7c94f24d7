# Placeholder for the Android patch's file getter: the game's own scripts are not part of this launcher.
ANDROID_LOADER_PROFILE_LOG = "android_loader_profile.log"
