# Placeholder for the Android patch's Ruby compatibility script: the game's own scripts are not part of this launcher.
def ensure_android_graphics_compat!
end

def android_library_aliases
  {}
end

def getScaleTextHalf
  1
end

def android_target_screen_size
  [640, 480]
end
