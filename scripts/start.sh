#!/usr/bin/env bash
# Starts the app in its host (Robolectric): SPZApplication, then the launcher activity that the
# manifest names; prints the screen it shows. Installs and starts what is missing first.
exec bash "$(dirname "$0")/test.sh" -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false
