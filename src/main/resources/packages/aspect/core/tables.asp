1,,,,0,; Tables: none in the core package; a table window takes the default settings
