int gplayer_placeholder;
