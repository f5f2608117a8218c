package com.syribex.lmajared7;

public enum PlayerType
{
    STREAM
}
