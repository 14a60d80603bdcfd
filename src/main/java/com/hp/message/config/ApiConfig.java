package com.hp.message.config;

public class ApiConfig {
}
