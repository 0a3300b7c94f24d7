# Placeholder for the Android patch's settings fix: the game's own scripts are not part of this launcher.
def fullscreen?
  true
end
