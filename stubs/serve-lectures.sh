#!/usr/bin/env bash
# Stand-in for the lectures' host: serves the small audio files in lectures/ (three carry an ID3v1
# tag, lecture4.mp3 none) on this machine, at the address of the string resource playlist_link.
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")/lectures"
