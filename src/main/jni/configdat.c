int configdat_placeholder;
