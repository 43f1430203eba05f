10,,,,0,Note,Jobs_Note_Dialog,Title,10,10,300,24,2,,,,,,true
20,,,,0,Note,Jobs_Note_Dialog,Done,10,40,300,24,3,Done,,,,,true
30,,,,0,Note,Jobs_Note_Dialog,Ok,120,80,85,26,20,OK,,,,,true
40,,,,0,Note,Jobs_Note_Dialog,Cancel,215,80,85,26,21,Cancel,,,,,true
50,,,,0,Note,Jobs_Note_Dialog,Flow,10,80,100,26,10,Flow,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,SCRIPT.Jobs_Flow
