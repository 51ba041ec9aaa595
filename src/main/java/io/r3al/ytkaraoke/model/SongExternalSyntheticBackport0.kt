package io.r3al.ytkaraoke.model
