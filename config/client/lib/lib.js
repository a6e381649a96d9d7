// Version: 2.3
