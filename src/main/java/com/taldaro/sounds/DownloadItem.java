package com.taldaro.sounds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One track: a search result row, a download job handed to the service, and a downloads list row.
 */
class DownloadItem implements Serializable {
    String id;
    String title, artist, sourceUrl, album, uploader, date, statusText, duration;
    String thumbnailUrl, subtitle, detailText, label, extraInfo, format, tags;
    String audioPath, videoPath, audioUrl, videoUrl, directAudioUrl, cookies, resolvedStream;
    int trackId, recordId, position, orderId, score, count, progress, progressAlt, progressPercent, speed;
    int retryCount, failCount, strategy, stepState, priority = 1;
    int selectedFormat = -1, usedStep = -1, forcedStep = -1;
    long streamSize, fileSize;
    boolean isVideo, hasCompletion, playing, loading, inQueue;
    boolean audioDone, videoActive, videoDone, saveQueued, saveActive, saveDone;
    ArrayList<String> audioStreams = new ArrayList<>(), videoStreams = new ArrayList<>();
    StringBuilder errorLog = new StringBuilder();

    DownloadItem(String id) {
        this.id = id;
    }

    DownloadItem(int priority, String artist, String sourceUrl, String album, String uploader, String title,
                 String date, int progress, String statusText, String duration, boolean audioSaved, boolean videoSaved) {
        this(sourceUrl);
        this.priority = priority;
        this.artist = artist;
        this.sourceUrl = sourceUrl;
        this.album = album;
        this.uploader = uploader;
        this.title = title;
        this.date = date;
        this.progress = progress;
        this.statusText = statusText;
        this.duration = duration;
        this.videoDone = audioSaved;
        this.saveDone = videoSaved;
    }

    DownloadItem(DownloadItem other) {
        this(other.id);
        title = other.title; artist = other.artist; sourceUrl = other.sourceUrl; album = other.album;
        uploader = other.uploader; date = other.date; statusText = other.statusText; duration = other.duration;
        thumbnailUrl = other.thumbnailUrl; subtitle = other.subtitle;
        detailText = other.detailText; label = other.label; extraInfo = other.extraInfo; format = other.format;
        tags = other.tags; audioPath = other.audioPath; videoPath = other.videoPath; audioUrl = other.audioUrl;
        videoUrl = other.videoUrl; directAudioUrl = other.directAudioUrl; cookies = other.cookies;
        trackId = other.trackId; recordId = other.recordId; position = other.position; orderId = other.orderId;
        score = other.score; count = other.count; progress = other.progress; progressAlt = other.progressAlt;
        progressPercent = other.progressPercent; speed = other.speed; strategy = other.strategy;
        priority = other.priority; selectedFormat = other.selectedFormat; forcedStep = other.forcedStep;
        streamSize = other.streamSize; fileSize = other.fileSize; isVideo = other.isVideo;
        hasCompletion = other.hasCompletion; audioStreams = other.audioStreams; videoStreams = other.videoStreams;
    }
}
