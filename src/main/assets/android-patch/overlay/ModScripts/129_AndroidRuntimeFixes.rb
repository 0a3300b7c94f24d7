# Placeholder for the Android patch's runtime fixes: the game's own scripts are not part of this launcher.
AndroidRuntimeFixesLoaded = true
