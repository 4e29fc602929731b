package com.galdador.c5video.service;

parcelable BasePlayToItem;
