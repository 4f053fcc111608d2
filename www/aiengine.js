var exec = require('cordova/exec');

function action(name) {
    return function (options, success, error) {
        exec(success, error, 'AIEngine', name, [options]);
    };
}

module.exports = {
    init: action('init'),
    start: action('start'),
    stop: action('stop'),
    cancel: action('cancel'),
    playback: action('playback'),
    playbackStop: action('playbackStop'),
    release: action('release'),
    activate: action('activate'),
    isInitialized: action('isInitialized'),
    isRecording: action('isRecording'),
    isReplaying: action('isReplaying'),
    // Called by the plug-in with the microphone's volume, from 0 to 1, while recording; a page may replace it.
    volumeCallBack: function (volume) {
    }
};
