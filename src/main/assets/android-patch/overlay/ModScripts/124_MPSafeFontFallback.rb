# Placeholder for the Android patch's menu font fallback: the game's own scripts are not part of this launcher.
def mp_android_menu_font_fallback__orig_text_size(size)
  size
end
