# Placeholder for the Android patch's stats text fix: the game's own scripts are not part of this launcher.
def mp_android_draw_stat_line(*args)
end
