package com.yidian.guangzhou.data;

/** A keyword of the user; UserManager only holds a list of them. */
public class Keyword {
}
