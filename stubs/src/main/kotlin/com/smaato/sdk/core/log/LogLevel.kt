// Stand-in for Smaato's SDK: its log levels.
package com.smaato.sdk.core.log

enum class LogLevel { DEBUG, INFO }
