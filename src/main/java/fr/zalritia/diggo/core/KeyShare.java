package fr.zalritia.diggo.core;

/** One Camelot key bucket with its track count. */
public record KeyShare(String camelotCode, int count) {}
